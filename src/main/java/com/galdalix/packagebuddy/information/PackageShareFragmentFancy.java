/*
 * Sends the selected package's tracking details through a server request instead of an e-mail app.
 * onCreateView inflates the layout, caches the widgets and calls update. update fills the carrier
 * and tracking views from BaseListFragment.SELECTED_PKG and wires the checkbox listeners and the
 * send button. On click, the handler builds the body with Utilities.constructFancyMessage and
 * requires non-empty 'to' and 'from' addresses. It then URL-encodes the three values into a POST
 * body for fancy_email.php via NetworkManager.getResponse and shows the returned text in a toast.
 */
package com.galdalix.packagebuddy.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.galdalix.base.BaseActivity;
import com.galdalix.base.BaseInfoFragment;
import com.galdalix.packagebuddy.R;
import com.galdalix.packagebuddy.Utilities;
import com.galdalix.packagebuddy.base.BaseListFragment;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.NetworkManager;

public class PackageShareFragmentFancy extends BaseInfoFragment {
	private CheckBox cbSender, cbDst, cbComment;
	private TextView tvTrackNum, tvCarrier;
	private EditText etSender, etDst, etComment, etTo, etFrom;
	
	/**
	 * Keeps "N/A" unless the package's carrier code is above -1; the send handler reads it at
	 * click time.
	 */
	private String m_carrierName = "N/A";
	
	/**
	 * URL-encodes one form value as UTF-8; for example "a b&c" becomes "a+b%26c", so spaces,
	 * ampersands and equals signs in user text cannot split the m, t and f parameters. Every Java
	 * platform must support UTF-8, so the checked exception is rethrown unchecked instead of being
	 * declared.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		m_view = inflater.inflate(R.layout.package_share_new,
				container, false);
		
		etSender = (EditText) m_view.findViewById(R.id.etSender);
		etDst = (EditText) m_view.findViewById(R.id.etDst);		
		etComment = (EditText) m_view.findViewById(R.id.etComment);
		
		etTo = (EditText) m_view.findViewById(R.id.etTo);
		etFrom = (EditText) m_view.findViewById(R.id.etFrom);
		
		cbSender = (CheckBox) m_view.findViewById(R.id.cbSender);
		cbDst = (CheckBox) m_view.findViewById(R.id.cbDst);
		cbComment = (CheckBox) m_view.findViewById(R.id.cbComment);
		
		tvTrackNum = (TextView) m_view.findViewById(R.id.tvTrack);
		tvCarrier = (TextView) m_view.findViewById(R.id.tvCarrier);
		
		// initialize everything
        update();

		return m_view;
	}

	@Override
	public void update() {
		// Returns before touching any view when nothing is selected, so the send button then has
		// no handler.
		if (BaseListFragment.SELECTED_PKG == null)
			return;
		
		try {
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
            // Masking with 0xccffffff keeps the carrier color's red, green and blue bytes and caps
            // alpha at 0xcc; for example, an opaque 0xff alpha becomes 0xcc.
            tvTrackNum
                    .setBackgroundColor((CarrierManager.MAP_COLORS
                                    .get(
                                            BaseListFragment.SELECTED_PKG
                                                    .getCarrier()).intValue())
                            & 0xccffffff
                    );
        }
        
        // tracking number
        tvTrackNum.setText(BaseListFragment.SELECTED_PKG
                .getRealTracknum());
        
		// Sets the initial enabled states, because the listeners below fire only on later changes;
		// each set call replaces any listener from an earlier update.
		etSender.setEnabled(cbSender.isChecked());
        etDst.setEnabled(cbDst.isChecked());
        etComment.setEnabled(cbComment.isChecked());

        // on checked listeners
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
		
        // send the tracking info through the server's e-mail script
        Button sendButton = (Button) m_view
                .findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // construct the message
                String msg = Utilities.constructFancyMessage(getActivity(),
                        BaseListFragment.SELECTED_PKG, m_carrierName, 
                        cbSender.isChecked(), etSender.getText().toString(),
                        cbDst.isChecked(), etDst.getText().toString(),
                        cbComment.isChecked(), etComment.getText().toString());
                
		// Both addresses are read at click time from the two extra fields that the plain share
		// screen does not have.
		String to = etTo.getText().toString();
		String from = etFrom.getText().toString();
                
		// Both addresses must be non-empty before anything is sent; the toast tells the user why,
		// and the handler returns without making a request.
		if (to.equals("") || from.equals("")) {
			final int duration = Toast.LENGTH_SHORT;
	                Toast.makeText(getActivity(), "Need to add a 'to' and 'from' email address.", duration).show();
	                return;
		} 
		
	        // The message, recipient and sender are joined as m, t and f in a form-encoded body,
	        // each encoded separately so that only the & and = separators stay literal.
	        String status = NetworkManager.getResponse(
	        	1, 
	        	"fancy_email.php",
	        	"m="+encodeParam(msg)+"&t="+encodeParam(to)+"&f="+encodeParam(from), 
	        	"POST", false);
	        
	        // The text that getResponse returns is shown unchanged as the result of the send.
	        final int duration = Toast.LENGTH_SHORT;
	        Toast.makeText(getActivity(), status, duration).show();
            }
        });
		} catch (Exception e) {
			
		}
	}

}
