/*
 * A screen for entering a new tracking number or editing an existing one, then saving it to the
 * package database and queuing a cloud sync. Text that is typed, scanned or passed in as a URL
 * goes through a TextWatcher, which tries QR-style, URL and carrier-pattern detection in that
 * order. Each of these writes tracking and carrier data into m_packageData and moves the carrier
 * spinner. The static EDIT_PKG decides between new and edit mode in buildUI; in edit mode
 * m_packageData is that same object, so a copy is kept and restored on back or cancel. Saving
 * validates the fields, may ask for confirmation through Dialogs.showUPSNotice, then inserts or
 * updates.
 */
package com.galdalix.packagebuddy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galdalix.base.BaseActivity;
import com.galdalix.packagebuddy.managers.CarrierManager;
import com.galdalix.packagebuddy.managers.SyncManager;
import com.galdalix.packagebuddy.structures.CarrierAdapter;
import com.galdalix.packagebuddy.utilities.Carrier;
import com.galdalix.packagebuddy.utilities.PackageData;
import com.galdalix.utilities.Dialogs;
import com.galdalix.utilities.Logger;

import java.util.Iterator;
import java.util.Map;

/**
 * Activity code for adding or editing a package
 */
public class PackageAdd extends BaseActivity
{
    // Variables
    public static PackageData EDIT_PKG = null;
    public static final String SCANNER_PREF = "scannerPref";
    /**
     * Static, so the last real carrier position is shared by every instance and kept across
     * activity recreation. Failed detection and the Favorites/All entries revert spinCarrier to
     * this position.
     */
    private static int LAST_SELECTED = -1;
    private final String TAG = getClass().getSimpleName();

    // Private vars
    private PackageData m_packageData;
    private PackageData m_origPackageData;
    private CarrierAdapter m_adapter;
    private String m_carrierName = "";
    /**
     * Cloud ID the package had before editing. Saving recomputes the ID from carrier plus tracking
     * number, so the update sync is sent with this earlier value.
     */
    private String m_oldCloudID = "";
    /**
     * Mode read from autodetectPref: 0 applies a detected carrier directly, 1 asks in a popup, and
     * any other value ignores detection.
     */
    private int m_autodetect = 0;

    // UI vars
    private EditText etTrack;
    private EditText etDescr;
    private Spinner spinCarrier;
    private Spinner spinCarrier2;
    private Button btnScan;
    private CheckBox cbSendReceive;

    // New or existing?
    private boolean m_newPackage = false;
    /**
     * Set while this class writes into etTrack itself, so the TextWatcher does not start detection
     * again on text it produced.
     */
    private boolean m_skipAutoCarrier = false;

    // Listeners
    private DialogInterface.OnClickListener saveAlertPositive = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Clears showUPSPref before saving, so this confirmation path is taken only after the
            // user accepts the notice.
            PreferenceManager.getDefaultSharedPreferences(PackageAdd.this).edit().putBoolean("showUPSPref", false).commit();
            AddPackageToDB();
        }
    };

    private View.OnClickListener btnScanListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Check for scanner exists
            Utilities.checkForScanner(PackageAdd.this);
        }
    };

    /**
     * Initialize the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        // Get the autodetect pref
        m_autodetect = Integer.parseInt(m_prefs.getString("autodetectPref", "0"));

        // Get widgets
        spinCarrier = (Spinner) findViewById(R.id.spinCarrier);
        spinCarrier2 = (Spinner) findViewById(R.id.spinCarrier2);
        cbSendReceive = (CheckBox) findViewById(R.id.cbSendReceive);
        btnScan = (Button) findViewById(R.id.btnScan);
        etTrack = (EditText) findViewById(R.id.etTracking);
        etDescr = (EditText) findViewById(R.id.etDescr);

        btnScan.setOnClickListener(btnScanListener);

        // Watch for the input to change so we can auto-populate the right carrier
        etTrack.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Order matters: any text containing "QR" is parsed as a QR payload even if it
                // also contains "http". Only text with neither goes to pattern detection.
                if (!m_skipAutoCarrier)
                {
                    // Check our input
                    String checkTrack = etTrack.getText().toString();
                    boolean isValid;

                    if (checkTrack.contains("QR"))
                    {
                        isValid = checkForQR();
                    }
                    else if (checkTrack.contains("http"))
                    {
                        isValid = checkForURL();
                    }
                    else
                    {
                        isValid = checkForCarrier();
                    }

                    // Reset the LAST Selected on the spinner if nothing is found
                    if (!isValid)
                    {
                        // When no detector succeeds, the spinner goes back to the last valid
                        // carrier rather than keeping a stale auto-selection.
                        spinCarrier.setSelection(LAST_SELECTED);
                    }
                }
            }
        });

        // Called before buildUI, which reads carrier data through CarrierAdapter.createList and
        // CarrierManager.MAP_CARRIERS.
        CarrierManager.readCarrierList(this);

        buildUI();
    }

    @Override
    public void onResume()
    {
        // Rebuild UI when resuming and force to be updated
        buildUI();
        // buildUI does its work only while m_isViewCreated is false and then sets it true. After
        // onCreate has run it, this call does nothing unless that flag has been cleared.
        super.onResume();
    }

    public void buildUI()
    {
        if (!m_isViewCreated)
        {
            m_isViewCreated = true;

            Carrier[] list = CarrierAdapter.createList(this);

            // Create new adapter for handling carriers
            m_adapter = new CarrierAdapter(this, R.layout.spinner_carrier, list);
            spinCarrier.setAdapter(m_adapter);
            // Both spinners share one adapter, so positions from getPositionByCarrier are valid
            // for either of them.
            spinCarrier2.setAdapter(m_adapter);

            spinCarrier.setSelection(LAST_SELECTED);

            spinCarrier.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                { }

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                {
                    CarrierAdapter adapter = (CarrierAdapter)spinCarrier.getAdapter();
                    // The adapter also lists "Favorites" and "All" entries that are menu actions
                    // rather than carriers; picking one opens Settings on tab 1.
                    String carrierName = adapter.getCarrierByPosition(spinCarrier.getSelectedItemPosition());

                    // Check for any selections that are not actual carriers but options
                    if (carrierName.equals("Favorites") || carrierName.equals("All"))
                    {
                        Intent addintent = new Intent(PackageAdd.this, Settings.class);
                        addintent.putExtra("tab", 1);
                        startActivity(addintent);
                        // Reset to last selected
                        spinCarrier.setSelection(LAST_SELECTED);
                    }
                    else
                    {
                        // Set the current pos
                        LAST_SELECTED = spinCarrier.getSelectedItemPosition();
                    }
                }
            });
            spinCarrier2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> arg0)
                { }

                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
                {
                    CarrierAdapter adapter = (CarrierAdapter)spinCarrier2.getAdapter();
                    String carrierName = adapter.getCarrierByPosition(spinCarrier2.getSelectedItemPosition());

                    // Check for any selections that are not actual carriers but options
                    if (carrierName.equals("Favorites") || carrierName.equals("All"))
                    {
                        Intent addintent = new Intent(PackageAdd.this, Settings.class);
                        addintent.putExtra("tab", 1);
                        // Unlike the first spinner, this one neither reverts the selection nor
                        // updates LAST_SELECTED after opening Settings.
                        startActivity(addintent);
                    }
                }
            });

            boolean isURL = false;
            // Check if new or existing
            if (EDIT_PKG == null)
            {
                m_newPackage = true;
                m_packageData = new PackageData();

                // Check for URL data when creating a new package from external URL
                if (getIntent() != null && getIntent().getData() != null)
                {
                    isURL = true;
                    etTrack.setText(getIntent().getData().toString());
                    // Launched with intent data: the data string is put in the tracking field and
                    // parsed as a carrier URL, and isURL keeps ads from being built.
                    checkForURL();
                }
            }
            else
            {
                // Set the old cloud id
                m_skipAutoCarrier = true;
                m_newPackage = false;
                m_packageData = EDIT_PKG;
                // Snapshot used by onBackPressed and Cancel to undo changes, because m_packageData
                // is the shared EDIT_PKG object and is modified in place.
                m_origPackageData = new PackageData(m_packageData);
                etTrack.setText(m_packageData.getRealTracknum().toUpperCase());
                etDescr.setText(m_packageData.getDescription());
                // The checkbox is the inverse of isReceiving: checked means the package is being
                // sent.
                cbSendReceive.setChecked(m_packageData.isReceiving() ? false : true);
                m_oldCloudID = m_packageData.getCloudID();
                int carrierCode = m_packageData.getCarrierCode();
                // A carrier code of -1 means no carrier is stored, so the spinner is left at
                // LAST_SELECTED.
                if (carrierCode > -1)
                {
                    String carrierName = CarrierManager.MAP_CARRIERS.get(m_packageData.getCarrier()).getName();
                    LAST_SELECTED = m_adapter.getPositionByCarrier(carrierName);
                    spinCarrier.setSelection(LAST_SELECTED);
                }
                int carrierCode2 = m_packageData.getCarrier2Code();
                if (carrierCode2 > -1)
                {
                    String carrierName = CarrierManager.MAP_CARRIERS.get(m_packageData.getCarrier2()).getName();
                    spinCarrier2.setSelection(m_adapter.getPositionByCarrier(carrierName));
                }

                // Allow autocarrier to work again
                m_skipAutoCarrier = false;
            }
            showCarrier2();

            if (!isURL)
            {
                buildAds(false);
            }
        }
    }

    /**
     * Placeholder for showing the second carrier selection; currently does nothing.
     */
    private void showCarrier2()
    {
    }

    /**
     * Handle the result from the barcode scanner
     * @param requestCode the type of request
     * @param resultCode the result
     * @param intent the intent containing the data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Request code 0 is the barcode scanner result. Putting the scanned text in etTrack fires
        // the TextWatcher, which runs the usual detection.
        if (requestCode == 0)
        {
            if (resultCode == RESULT_OK)
            {
                String contents = intent.getStringExtra("SCAN_RESULT");
                // Handle successful scan
                if (contents != null)
                {
                    // Set tracking information
                    etTrack.setText(contents);
                }
                else
                {
                    Logger.e(TAG, "Contents from result are null");
                }
            }
            else
            {
                Logger.e(TAG, "Results code is not OK: " + resultCode);
            }
        }
    }

    // Reset package to what it was when going back
    @Override
    public void onBackPressed()
    {
        if (m_packageData != null && m_origPackageData != null)
        {
            // Copies the snapshot's values back into the same object, so the caller's EDIT_PKG
            // sees its original data again.
            m_packageData.setFromPackageData(m_origPackageData);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(0, R.id.menu_save, 0, "Save")
                .setIcon(R.drawable.ic_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.menu_cancel, 0, "Cancel")
                .setIcon(R.drawable.ic_cancel)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, R.id.menu_settings, 0, "Settings")
                .setIcon(R.drawable.ic_settings)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.menu_save :
                save();
                break;
            case R.id.menu_settings :
                Intent addintent = new Intent(this, Settings.class);
                startActivity(addintent);
                break;
            case R.id.menu_cancel :
            // Cancel and the Home button share this branch, but only Cancel restores the snapshot;
            // Home finishes with any in-place edits kept.
            case android.R.id.home :
                if (item.getItemId() == R.id.menu_cancel)
                {
                    // Reset package to what it was when going back
                    if (m_packageData != null && m_origPackageData != null)
                    {
                        m_packageData.setFromPackageData(m_origPackageData);
                    }
                }
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void AddPackageToDB()
    {
        // Opens the database before Variables.PKG_DB is used.
        Utilities.openDB(PackageAdd.this);

        // New Package
        if (m_newPackage)
        {
            try
            {
                // A new package is synced as an insert under its current cloud ID.
                Variables.PKG_DB.insertPackage(m_packageData);
                // Command 1: insert
                SyncManager.syncCommandThread(PackageAdd.this, SyncManager.CMD_INSERT, m_packageData, m_packageData.getCloudID());
            }
            catch (Exception e)
            {
                Logger.e(TAG, "adding to database error", e);
            }

            // The activity finishes even when the insert or sync throws; the error is only logged.
            finish();
        }
        // Old package
        else
        {
            try
            {
                Variables.PKG_DB.updatePackage(m_packageData);
                // Command 2: update
                SyncManager.syncCommandThread(PackageAdd.this, SyncManager.CMD_UPDATE, m_packageData, m_oldCloudID);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "adding to database error", e);
            }

            finish();
        }
    }

    /**
     * Parses a payload shaped as three chars of prefix, then tracking, carrier and description,
     * each ended by "__". For example, "QR:12345__AB__Gift__" gives u=8, d=12, c=18, so tracknum
     * "T12345", carrier "AB" and description "Gift". Any failure, such as a carrier code that is
     * not in MAP_CARRIERS or a missing separator, is caught and returns false.
     */
    private boolean checkForQR()
    {
        m_skipAutoCarrier = true;
        String tracking = etTrack.getText().toString();
        int u = tracking.indexOf("__"); //endof tracking
        int d = tracking.indexOf("__", u+1);  //endof carrier
        int c = tracking.indexOf("__", d+1);  //endof description

        boolean result = false;

        try{
            if (m_packageData == null)
            {
                m_packageData = new PackageData();
                m_newPackage = true;
            }

            // Direction is taken from the checkbox, which is inverted as in buildUI.
            m_packageData.setRecieving(cbSendReceive.isChecked() ? false : true);

            m_packageData.setTracknum("T" + tracking.substring(3,u));

            m_packageData.setCarrier(tracking.substring(u+2, d));
            m_packageData.setCarrierCode(CarrierManager.MAP_CARRIERS.get(m_packageData.getCarrier()).getOrder());
            // Cloud ID is carrier code followed by the tracking number as returned by
            // getRealTracknum.
            m_packageData.setCloudID(m_packageData.getCarrier() + m_packageData.getRealTracknum());

            // The description is set only when it has at least one character; an empty description
            // or a missing closing separator leaves the existing one.
            if (d + 2 < c)
            {
                m_packageData.setDescription(tracking.substring(d+2,c));
            }

            // Still inside the m_skipAutoCarrier window, so replacing the QR text with the bare
            // number does not trigger detection again.
            etTrack.setText(m_packageData.getRealTracknum());
            etDescr.setText(m_packageData.getDescription());
            int index = Carrier.getCarrierAlphaIndexByCode(m_packageData.getCarrier());
            String name = CarrierManager.carrierData[index].getName();
            LAST_SELECTED = m_adapter.getPositionByCarrier(name);
            spinCarrier.setSelection(LAST_SELECTED);

            // Reset back to false once set
            m_skipAutoCarrier = false;

            Toast.makeText(this, "Autodetected the carrier " +
                    CarrierManager.carrierData[Carrier.getCarrierAlphaIndexByCode(m_packageData.getCarrier())].getName(),
                    Toast.LENGTH_SHORT).show();
            result = true;
        }
        catch (Exception e) {
            Logger.e(TAG, "Error setting package from QR", e);
            m_skipAutoCarrier = false;
        }

        return result;
    }

    private boolean checkForURL()
    {
        // Removes "+" characters before matching. Carriers are tried in MAP_CARRIERS iteration
        // order, and the first one whose non-empty urlCheck appears in the text and yields a value
        // wins.
        String tracking = etTrack.getText().toString().replace("+", "");
        Iterator it = CarrierManager.MAP_CARRIERS.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry pairs = (Map.Entry)it.next();
            Carrier carrier = (Carrier)pairs.getValue();
            if (carrier.getUrlCheck() != null && !carrier.getUrlCheck().equals(""))
            {
                if (tracking.contains(carrier.getUrlCheck()))
                {
                    try
                    {
                        String fields = carrier.getFields();
                        String[] fieldList = fields.split(",");
                        String[] parts = tracking.split("\\?");
                        // With exactly one "?" the query part is used; otherwise the whole text is
                        // split on "&".
                        String str = parts.length == 2 ? parts[1] : parts[0];

                        parts = str.split("&");
                        String match = null;
                        for (String field : fieldList)
                        {
                            for (String part : parts)
                            {
                                if (match == null && part.contains(field))
                                {
                                    match = part.split("=")[1];
                                    break;
                                }
                            }
                        }

                        if (match != null)
                        {
                            String tn = match;
                            int andx = tn.indexOf("&");
                            if (andx > -1)
                            {
                                tn = tn.substring(0, andx);
                            }

                            if (m_packageData == null)
                            {
                                m_packageData = new PackageData();
                                m_newPackage = true;
                            }

                            m_packageData.setTracknum("T" + tn);

                            m_packageData.setCarrierCode(carrier.getOrder());

                            m_packageData.setCarrier(carrier.getCode());
                            m_packageData.setCloudID(m_packageData.getCarrier() + m_packageData.getRealTracknum());

                            m_packageData.setRecieving(cbSendReceive.isChecked() ? false : true);

                            // This write is not guarded by m_skipAutoCarrier, so the watcher runs
                            // again on the bare number and usually goes on to checkForCarrier.
                            etTrack.setText(tn);
                            LAST_SELECTED = m_adapter.getPositionByCarrier(carrier.getName());
                            spinCarrier.setSelection(LAST_SELECTED);

                            Toast.makeText(this, "Autodetected the carrier " +
                                            carrier.getName(),
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        else
                        {
                            Logger.e(TAG, "Match for URL is null");
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.e(TAG, "Error setting package from URL", e);
                    }
                }
            }
        }

        return false;
    }

    private boolean checkForCarrier()
    {
        String tracking = etTrack.getText().toString();
        final String code = Carrier.autoDetect(tracking);

        // Detection needs an existing m_packageData and a code from Carrier.autoDetect; otherwise
        // the method returns false and the spinner is reverted.
        if (m_packageData != null && code != null && tracking != null)
        {
            if (m_packageData == null)
            {
                m_packageData = new PackageData();
                m_newPackage = true;
            }

            m_packageData.setRecieving(cbSendReceive.isChecked() ? false : true);

            // The tracking number is stored before the carrier is chosen, so the cloud ID built in
            // selectCarrier uses it.
            m_packageData.setTracknum("T" + tracking);

            try
            {
                int autodetect = m_autodetect;
                if (autodetect == 0)
                {
                    selectCarrier(code, 0);
                }
                else if (autodetect == 1)
                {
                    createAutodetectPopup(code);
                }
                else
                {
                    // Do nothing
                    return false;
                }

                // Returns true in popup mode as well, before the user has chosen, so the spinner
                // is not reverted while the dialog is open.
                return true;
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Error setting package from carriers", e);
            }
        }

        return false;
    }

    /**
     * Create an alert to pull up the right carrier
     * @param code the carrier code matched in the autodetection
     */
    private void createAutodetectPopup(final String code)
    {
        // Spinner of autodetectOptions whose selected position is passed to selectCarrier as
        // which: position 0 targets the main carrier, any other position targets the second one.
        final Spinner spinOptions = new Spinner(this);
        ArrayAdapter<CharSequence> spinAdapter = ArrayAdapter.createFromResource(
                this, R.array.autodetectOptions, android.R.layout.simple_spinner_item);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinOptions.setAdapter(spinAdapter);

        LinearLayout ly = new LinearLayout(this);
        ly.setOrientation(LinearLayout.VERTICAL);
        ly.addView(spinOptions);

        AlertDialog.Builder loadAlert = Dialogs.createAlert(this, R.string.title_autodetect,
                "Found match for " + CarrierManager.MAP_CARRIERS.get(code).getName() + ".\nApply to...");

        loadAlert.setView(ly);
        loadAlert.setPositiveButton(R.string.alert_complete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1)
            {
                selectCarrier(code, spinOptions.getSelectedItemPosition());
            }
        });
        loadAlert.setNegativeButton(R.string.alert_cancel, null);

        loadAlert.show();
    }

    private void selectCarrier(final String code, int which)
    {
        // For the main carrier, the code, order and cloud ID are all updated. The second-carrier
        // branch below sets only code and order and leaves the cloud ID unchanged.
        if (which == 0)
        {
            m_packageData.setCarrierCode(CarrierManager.MAP_CARRIERS.get(code).getOrder());
            m_packageData.setCarrier(code);
            m_packageData.setCloudID(m_packageData.getCarrier() + m_packageData.getRealTracknum());

            LAST_SELECTED = m_adapter.getPositionByCarrier(CarrierManager.MAP_CARRIERS.get(code).getName());

            Toast.makeText(this, "Autodetected the carrier " +
                CarrierManager.MAP_CARRIERS.get(code).getName(),
                Toast.LENGTH_SHORT).show();
            spinCarrier.setSelection(LAST_SELECTED);
        }
        else
        {
            m_packageData.setCarrier2Code(CarrierManager.MAP_CARRIERS.get(code).getOrder());
            m_packageData.setCarrier2(code);
            // LAST_SELECTED also takes the second carrier's position here, although it is applied
            // to spinCarrier2.
            LAST_SELECTED = m_adapter.getPositionByCarrier(CarrierManager.MAP_CARRIERS.get(code).getName());

            Toast.makeText(this, "Autodetected the carrier " +
                    CarrierManager.MAP_CARRIERS.get(code).getName(),
                    Toast.LENGTH_SHORT).show();
            spinCarrier2.setSelection(LAST_SELECTED);
        }

    }

    private void save()
    {
        int invalid = 0;
        String tracknum = etTrack.getText().toString();
        // invalid holds a single message id, and later checks overwrite earlier ones. An empty
        // tracking number together with no carrier therefore reports error_no_carrier.
        if (tracknum == null || tracknum.equals(""))
        {
            invalid = R.string.error_no_tracknum;
        }

        // Position 0 counts as no carrier; only positions above 0 go on to carrier lookup.
        if (spinCarrier.getSelectedItemPosition() > 0)
        {
            CarrierAdapter adapter = (CarrierAdapter)spinCarrier.getAdapter();
            m_carrierName = adapter.getCarrierByPosition(spinCarrier.getSelectedItemPosition());
            String code = Carrier.getCarrierCodeByName(m_carrierName);
            if (code.equals(""))
            {
                invalid = R.string.error_no_carrier;
            }

            // Tracking, description and direction are written into m_packageData before validation
            // finishes. This is why back and cancel restore the snapshot when saving is aborted.
            m_packageData.setTracknum("T" + tracknum);
            m_packageData.setDescription(etDescr.getText().toString());
            m_packageData.setRecieving(cbSendReceive.isChecked() ? false : true);

            try
            {
                // If the name does not resolve in MAP_CARRIERS, the resulting exception replaces
                // any earlier message with error_unknown.
                m_packageData.setCarrierCode(CarrierManager.MAP_CARRIERS.get(code).getOrder());
                m_packageData.setCarrier(code);
                m_packageData.setCloudID(m_packageData.getCarrier() + m_packageData.getRealTracknum());
            }
            catch (Exception e)
            {
                Logger.e(TAG, "Error setting carrier while saving", e);
                invalid = R.string.error_unknown;
            }

            CarrierAdapter adapter2 = (CarrierAdapter)spinCarrier2.getAdapter();
            String carrierName2 = adapter2.getCarrierByPosition(spinCarrier2.getSelectedItemPosition());
            String code2 = Carrier.getCarrierCodeByName(carrierName2);
            // An empty code for the second spinner clears the second carrier to -1 and an empty
            // string.
            if (!code2.equals(""))
            {
                m_packageData.setCarrier2Code(CarrierManager.MAP_CARRIERS.get(code2).getOrder());
                m_packageData.setCarrier2(code2);
            }
            else
            {
                m_packageData.setCarrier2Code(-1);
                m_packageData.setCarrier2("");
            }
        }
        else
        {
            invalid = R.string.error_no_carrier;
        }

        // Show alert for any error
        if (invalid != 0)
        {
            AlertDialog.Builder uAlert = Dialogs.createAlert(this, R.string.title_error, invalid);
            uAlert.setPositiveButton(R.string.alert_okay, null);
            uAlert.show();
        }
        // Check for UPS warning
        else if (Dialogs.showUPSNotice(PackageAdd.this, m_packageData.getCarrierCode()))
        {
            AlertDialog.Builder savealert = Dialogs.createAlert(this, R.string.title_confirm, R.string.notice_ups);

            savealert.setPositiveButton(R.string.alert_okay, saveAlertPositive);
            savealert.setNegativeButton(R.string.alert_cancel, null);

            savealert.show();
        }
        else
        {
            AddPackageToDB();
        }
    }
}
