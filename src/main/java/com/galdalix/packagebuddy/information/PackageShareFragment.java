/*
 * Shows the selected package's tracking number, carrier, description and status, and lets the user
 * pick which details go into an e-mail. onCreateView inflates the layout, caches its widgets in
 * fields and then calls update. update reads the package from BaseListFragment.SELECTED_PKG, fills
 * and colors the views, and wires checkbox listeners that dim text or disable inputs. The send
 * button's handler reads the checkbox states and field texts at click time, builds the body with
 * Utilities.constructMessage and hands it to Utilities.sendEmail. update uses the widget fields,
 * so it must run after onCreateView has assigned them.
 */
package com.galdalix.packagebuddy.information;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.utilities.PackageData;

/**
 * Provides UI to share the tracking info of the selected package by e-mail.
 */
public class PackageShareFragment extends BaseInfoFragment {
    /**
     * Each checkbox decides whether its matching detail goes into the message; they are read both
     * in update and again when the send button is clicked.
     */
    private CheckBox cbDesc, cbStatus, cbSender, cbDst, cbComment;
    private TextView tvDesc, tvStatus, tvTrackNum, tvCarrier;
    private EditText etSender, etDst, etComment;

    /**
     * Text colors for included and excluded details; m_colorActive starts as the light color, and
     * update switches it to m_colorDark when the activity theme is light.
     */
    private int m_colorLight = Color.WHITE;
    private int m_colorDark = Color.BLACK;
    private int m_colorInactive = Color.GRAY;
    private int m_colorActive = m_colorLight;
    /**
     * Stays "N/A" unless the selected package has a carrier code above -1, and is passed as the
     * carrier name when the message is built.
     */
    private String m_carrierName = "N/A";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The widget lookups below need this view, and update uses every field they fill, so the
        // inflate must come first.
        m_view = inflater.inflate(R.layout.package_share, container, false);

        etSender = (EditText) m_view.findViewById(R.id.etSender);
        etDst = (EditText) m_view.findViewById(R.id.etDst);
        etComment = (EditText) m_view.findViewById(R.id.etComment);

        cbDesc = (CheckBox) m_view.findViewById(R.id.cbDesc);
        cbStatus = (CheckBox) m_view.findViewById(R.id.cbStatus);
        cbSender = (CheckBox) m_view.findViewById(R.id.cbSender);
        cbDst = (CheckBox) m_view.findViewById(R.id.cbDst);
        cbComment = (CheckBox) m_view.findViewById(R.id.cbComment);

        tvDesc = (TextView) m_view.findViewById(R.id.tvDesc);
        tvStatus = (TextView) m_view.findViewById(R.id.tvStatus);
        tvTrackNum = (TextView) m_view.findViewById(R.id.tvTrack);
        tvCarrier = (TextView) m_view.findViewById(R.id.tvCarrier);

        // initialize everything
        update();

        return m_view;
    }

    @Override
    public void update() {
        PackageData p = BaseListFragment.SELECTED_PKG;

        // When no package is selected nothing is set or wired, so the views keep their layout
        // defaults and the send button gets no handler.
        try {
            if (p != null) {
                // Chosen again on every update, so a theme change seen by a later call recolors
                // the text; the listeners below read this field when they fire, so they use the
                // latest value.
                m_colorActive = BaseActivity.isThemeLight(getActivity()) ? 
                		m_colorDark : m_colorLight;
                
                // carrier
                if (BaseListFragment.SELECTED_PKG.getCarrierCode() > -1) {
                    m_carrierName = CarrierManager.MAP_CARRIERS
                            .get(
                                    BaseListFragment.SELECTED_PKG.getCarrier())
                            .getName();
                    
                    // carrier
                    tvCarrier.setText(m_carrierName);
                    tvCarrier
                            .setBackgroundColor(BaseActivity.isThemeLight(getActivity()) ?
                            		-2105377 : 
                            		-584768219);
                    // The carrier's color from MAP_COLORS is ANDed with 0xccffffff. This keeps the
                    // red, green and blue bytes and limits the alpha byte to the bits of 0xcc, so
                    // an opaque 0xff alpha becomes 0xcc and the background becomes partly
                    // translucent.
                    tvTrackNum
                            .setBackgroundColor((CarrierManager.MAP_COLORS
                                            .get(
                                                    BaseListFragment.SELECTED_PKG
                                                            .getCarrier()).intValue())
                                    & 0xccffffff
                            );
                }
                
                // tracking number, description and status
                tvTrackNum.setText(BaseListFragment.SELECTED_PKG
                        .getRealTracknum());
                tvDesc.setText(BaseListFragment.SELECTED_PKG.getDescription());
                tvStatus.setText(BaseListFragment.SELECTED_PKG.getStatus());
                
                // visibility
                final int v = tvStatus.getText().toString().equals("")
                        ? View.GONE : View.VISIBLE;
                // An empty status or description hides both its text view and its checkbox with
                // GONE, so the row takes no space; non-empty text shows them again on a later
                // update.
                final int v2 = tvDesc.getText().toString()
                        .equals("")
                        ? View.GONE : View.VISIBLE;
                tvStatus.setVisibility(v);
                cbStatus.setVisibility(v);
                tvDesc.setVisibility(v2);
                cbDesc.setVisibility(v2);
                
                // text colors and enabled states follow the checkboxes
                tvStatus.setTextColor(cbStatus.isChecked() ?
                		m_colorActive : m_colorInactive);
                tvDesc.setTextColor(cbDesc.isChecked()
                        ? m_colorActive : m_colorInactive);
                tvStatus.setEnabled(cbStatus.isChecked());
                tvDesc.setEnabled(cbDesc.isChecked());

                // et
                etSender.setEnabled(cbSender.isChecked());
                etDst.setEnabled(cbDst.isChecked());
                etComment.setEnabled(cbComment.isChecked());

                // on checked listeners
                cbStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        tvStatus.setTextColor(isChecked
                                ? m_colorActive : m_colorInactive);
                    }
                });

                cbDesc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        tvDesc.setTextColor(isChecked
                                ? m_colorActive : m_colorInactive);
                    }
                });

                cbSender.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        etSender.setEnabled(isChecked);
                    }
                });

                cbDst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        etDst.setEnabled(isChecked);
                    }
                });

                cbComment.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        etComment.setEnabled(isChecked);
                    }
                });

                // send the tracking info by e-mail
                Button sendButton = (Button) m_view
                        .findViewById(R.id.btnSend);
                // Every value is read inside onClick, so the message reflects the checkboxes and
                // typed text at the moment of sending rather than when update ran.
                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // construct the message
                        String msg = Utilities.constructMessage(
                                BaseListFragment.SELECTED_PKG, m_carrierName,
                                cbDesc.isChecked(), cbStatus.isChecked(),
                                cbSender.isChecked(), etSender
                                        .getText().toString(),
                                cbDst.isChecked(), etDst.getText()
                                        .toString(),
                                cbComment.isChecked(), etComment
                                        .getText().toString()
                        );

                        Utilities.sendEmail(getActivity(), new String[]{"", ""},
                                "Tracking info provided by Package Buddy", msg);
                    }
                });
            }

        } catch (Exception e) {
        }

    }
}
