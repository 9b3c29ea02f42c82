/*
 * Shows one survey question on a pager page, builds the answer widget that fits the question type,
 * and stores the answer in a client survey response record. onAttach loads the Question and its
 * ClientSurveyResponse from the fragment arguments. onCreateView builds the widgets and refills
 * them from any stored answer. saveResponse reads the widgets, or a Bundle for photo, drawing and
 * location, validates the value and writes it to the database only when it changed. Widget
 * listeners call markUnsaved, which flags the page only while change_listening is on;
 * setUserVisibleHint turns that on and off as the page is shown or hidden.
 */
package com.echo.geotag.surveys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import com.echo.geotag.R;
import com.echo.geotag.helpers.RemoteLogger;
import com.echo.geotag.helpers.Util;
import com.echo.geotag.objects.ClientSurveyResponse;
import com.echo.geotag.objects.Question;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Created through newInstance and configured only through its argument Bundle, since onAttach
 * reads qid, skey, cskey, pos and total from getArguments().
 */
public class QuestionFragment extends Fragment {
    /**
     * cskey selects which stored response record is loaded and prefixes every remote log line
     * about it; skey is passed with qid to look up the question.
     */
    private String skey, cskey;
    private String qid;
    private ClientSurveyResponse csr;
    private Context mcontext;
    /**
     * Stays null when qid is empty or the lookup fails, and onCreateView then builds an empty
     * page.
     */
    public Question q;
    /**
     * Used only by barcode questions: holds the latest serial, so a rebuilt view of this retained
     * fragment can show it again.
     */
    private String response;
    private TextView tvHeader;
    /**
     * Set by tracked edits and cleared only by a save that passes validation; updateHeader shows
     * it as a leading asterisk.
     */
    public boolean unsaved = false;
    /**
     * Gate checked by markUnsaved, so widget changes count as edits only while this is true.
     */
    public boolean change_listening = false;
    /**
     * pos is the zero-based page index and total the page count; they feed only the default
     * header, e.g. pos 2 and total 10 give "Question 3/10".
     */
    int pos,total;

    RadioGroup rgMC;
    LinearLayout llHolder;
    EditText etOE, etNumber;
    DatePicker dpDate;
    TimePicker tpTime;
    ImageView ivGeoloc, ivCurrPhoto, ivDrawing;
    Button btnScan;
    /**
     * Barcode serial list with the newest serial at index 0, which saveResponse takes as the
     * answer.
     */
    ArrayAdapter<String> adapter;

    /**
     * First entry of every rank spinner, so the spinner position of rank n is exactly n and this
     * entry is saved as "0".
     */
    final String UNRANKED_LABEL = "Unranked";

    private View rootView;
    static QuestionFragment newInstance() {
        return new QuestionFragment();
    }

    public String getKey() {
        if(q!=null)
            return q.key;
        else
            return null;
    }

    @Override
    public void onAttach(Context act) {
        super.onAttach(act);
        // The context is cleared again in onDetach, and onCreateView builds no widgets while it is
        // null.
        mcontext=getActivity();

        Bundle args = getArguments();

        /** Extract QID and SKEY from the fragment arguments */
        qid = (args != null) ? args.getString("qid") : "";
        skey = (args != null) ? args.getString("skey") : "";

        cskey = (args != null) ? args.getString("cskey") : "";

        pos = (args != null) ? args.getInt("pos") : 0;
        total = (args != null) ? args.getInt("total") : 0;

        // A lookup happens only for a nonempty qid; otherwise q and csr stay null.
        if (qid.length() > 0) {
            q = Question.GetByID(getActivity(), qid, skey);
            if (q != null) {
                RemoteLogger.log("CS: "+cskey+" creating CSR Qid: " + qid + " Skey: " + skey + " qtype " + q.qtype);
                // csr is fetched only when the question was found, so a failed lookup leaves csr
                // null and saveResponse stores nothing.
                csr = ClientSurveyResponse.GetAnswer(getActivity(), cskey, q.key, q.eid, q.qtype, true);
            }
            else
            {
                RemoteLogger.log("Question fetch failed. Qid: " + qid + " Skey: " + skey);
            }
        } else {
            Log.e("MYLOG", "No qid in onAttach");
        }


    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with q, csr and response, across configuration changes; onAttach
        // still runs again and reloads q and csr.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.question_pager_li, parent, false);

        tvHeader = (TextView) rootView.findViewById(R.id.tvHeader);

        TextView tvText = (TextView) rootView.findViewById(R.id.tvText);
        TextView tvTextTrans = (TextView) rootView.findViewById(R.id.tvTextTrans);
        TextView tvHint = (TextView) rootView.findViewById(R.id.tvHint);

        LinearLayout llRespHolder = (LinearLayout) rootView.findViewById(R.id.llResponse);

        // Both the question and the context are needed to build widgets, so the page is left with
        // only its static layout if either is missing.
        if (q == null || mcontext == null) {
            Log.e("MYLOG", "Can't create view, no q or context");

        } else {
            updateHeader();

            tvText.setText(q.text);
            if (q.text_trans != null && q.text_trans.length() > 0)
                tvTextTrans.setText(q.text_trans);
            else
                tvTextTrans.setVisibility(View.GONE);

            String hintText = "";

            if (q.typeMC()) {
                // Each type branch inflates its layout into llRespHolder and keeps the widget
                // references that saveResponse and populateResponse read later.
                inflater.inflate(R.layout.qresp_mc, llRespHolder);
                rgMC = (RadioGroup) llRespHolder.findViewById(R.id.rgMC);

                for (int i = 0; i < q.mc_choices.size(); i++) {
                    RadioButton rb = new RadioButton(mcontext);
                    // Ids start at 1 so the checked id is the 1-based choice number, e.g. the
                    // third choice is saved as "3"; with nothing checked the group reports -1.
                    rb.setId(i + 1);
                    rgMC.addView(rb);
                    rb.setText(q.optionText(i));
                }

                rgMC.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        markUnsaved();
                    }

                });

                hintText = "Please select your choice.";

            } else if (q.typeNumber()) {
                inflater.inflate(R.layout.qresp_number, llRespHolder);

                etNumber = (EditText) llRespHolder.findViewById(R.id.etNumber);
                // The shared watcher marks the page unsaved on every text change.
                etNumber.addTextChangedListener(watcher);

                hintText = "Please enter a number.";
            } else if (q.typeOE()) {
                inflater.inflate(R.layout.qresp_oe, llRespHolder);
                etOE = (EditText) llRespHolder.findViewById(R.id.etOE);
                etOE.addTextChangedListener(watcher);
                hintText = "Please enter the response.";

            } else if (q.typeDate()) {
                inflater.inflate(R.layout.qresp_date, llRespHolder);

                Calendar cal = Calendar.getInstance();

                dpDate = (DatePicker) llRespHolder.findViewById(R.id.dpDate);
                // The picker starts at today's date; a stored answer replaces it in
                // populateResponse.
                dpDate.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {

                            @Override
                            public void onDateChanged(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                markUnsaved();
                            }
                        });


                hintText = "Please select a date.";

            } else if (q.typeTime()) {
                inflater.inflate(R.layout.qresp_time, llRespHolder);
                tpTime = (TimePicker) llRespHolder.findViewById(R.id.tpTime);
                tpTime.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        markUnsaved();
                    }
                });

                hintText = "Please enter a time.";

            } else if (q.typeGeo()) {
                inflater.inflate(R.layout.qresp_geo, llRespHolder);
                ivGeoloc = (ImageView) llRespHolder.findViewById(R.id.ivGeoloc);
                Button btnLocChooser =(Button) llRespHolder.findViewById(R.id.btnLocChooser);
                btnLocChooser.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SurveyEntryActivity)mcontext).chooseLoc(view, csr.getLatLon());
                    }
                });
                hintText = "Please capture a location.";
            } else if (q.typePhoto()) {
                // The photo path arrives later through saveResponse(Bundle) under "path", and
                // populateResponse then loads it into this view.
                inflater.inflate(R.layout.qresp_photo, llRespHolder);
                ivCurrPhoto = (ImageView) llRespHolder.findViewById(R.id.ivCurrPhoto);
                hintText = "Please capture a photo.";
            } else if (q.typeDrawing()) {
                inflater.inflate(R.layout.qresp_draw, llRespHolder);
                ivDrawing = (ImageView) llRespHolder.findViewById(R.id.ivDrawing);
                hintText = "Please capture a drawing.";
            } else if (q.typeMultiSelect()) {
                // Inflating with a root returns that root, so llHolder is llRespHolder itself and
                // the checkboxes are added beside the inflated layout.
                llHolder = (LinearLayout) inflater.inflate(R.layout.qresp_ms, llRespHolder);

                for (int i = 0; i < q.mc_choices.size(); i++) {
                    CheckBox cb = new CheckBox(mcontext);
                    // Checkbox ids 1..n match choice numbers, which saveResponse joins and
                    // populateResponse looks up by id.
                    cb.setId(i + 1);
                    llHolder.addView(cb);
                    cb.setText(q.optionText(i));

                    cb.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            markUnsaved();
                        }
                    });

                }
                hintText = "Please select one or more choices.";
            } else if (q.typeRank()) {

                // Builds the labels shared by all rank spinners, e.g. three choices give
                // [Unranked, 1, 2, 3].
                ArrayList<String> options = new ArrayList<>();
                options.add(UNRANKED_LABEL);

                for (int i = 0; i < q.mc_choices.size(); i++)
                    options.add(String.valueOf(i + 1));

                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mcontext, R.layout.my_spinner_item, options);

                llHolder = (LinearLayout) inflater.inflate(R.layout.qresp_rank, llRespHolder);

                for (int i = 0; i < q.mc_choices.size(); i++) {
                    // Each row is inflated without a parent and attached by addView below.
                    LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.qresp_rank_li, null);

                    Spinner spinner = (Spinner) lay.findViewById(R.id.spRank);
                    TextView tvLabel = (TextView) lay.findViewById(R.id.tvLabel);

                    spinner.setAdapter(arrayAdapter);

                    // Spinner ids 1..n follow choice order, so saveResponse and populateResponse
                    // can find the spinner for choice i as id i+1.
                    spinner.setId(i + 1);
                    tvLabel.setText(q.optionText(i));

                    llHolder.addView(lay);

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            markUnsaved();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });

                }
                hintText = "Please rank the following choices.";
            }
            else if(q.typeBarCode())
            {
                setUpBarcodeLayout(inflater, llRespHolder);

                hintText = "Scan the barcode";

            }
            else if(q.typeInfo())
            {
                inflater.inflate(R.layout.qresp_info, llRespHolder);
                hintText =  "";
            }
            else
            {
                Log.d("MYLOG", "Unsupported question type: "+q.qtype);
                hintText = "Kindly skip this question, it is currently not supported.";
            }

            // Only supported types get the "Required. " prefix, so the notice for an unsupported
            // type is shown as is.
            if (q.required && q.isSupportedType()) {
                hintText = "Required. " + hintText;
            }
            if (hintText != null && hintText.length() > 0)
                tvHint.setText(hintText);

            //populate if response exists
            if (csr != null && csr.isAnswered())
                populateResponse();

            // Tags the page view with the question key so the view can be matched to its question.
            rootView.setTag(R.id.tag_id, q.key);

        }
        return rootView;
    }

    private void setUpBarcodeLayout(LayoutInflater inflater, LinearLayout llRespHolder)
    {

        // add_serial goes into llRespHolder, and inflate returns llRespHolder, so lay.findViewById
        // searches the whole response area.
        LinearLayout lay = (LinearLayout) inflater.inflate(R.layout.add_serial, llRespHolder);
        adapter = new ArrayAdapter<>(mcontext, android.R.layout.simple_list_item_1, android.R.id.text1);
        ListView lv = (ListView) lay.findViewById(R.id.lvSerials);
        lv.setAdapter(adapter);
        btnScan = (Button) lay.findViewById(R.id.btnScan);
        btnScan.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });
        // A serial kept from an earlier view of this retained fragment is shown again in the new
        // list.
        if(response!=null)
            addSerial(response);

        // Listening is switched on first so the markUnsaved call takes effect, leaving a newly
        // built barcode page flagged unsaved.
        startChangeListening();
        markUnsaved();

    }

    public void startScan() {
        // forSupportFragment routes the scanner result to this fragment's onActivityResult instead
        // of the activity's.
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setPrompt("Install Barcode Scanner?");
        integrator.forSupportFragment(this).initiateScan();
    }

    public void addSerial(String serial)
    {
        if(serial!=null) {
            response =  serial; //only the latest serial is kept as the response
            // Inserting at index 0 keeps the newest serial on top, and saveResponse stores that
            // entry; adapter exists only once setUpBarcodeLayout has run.
            adapter.insert(serial, 0);
            markUnsaved();
        }
    }

    public boolean isUnsaved()
    {
        return unsaved;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for results that did not come from the scanner request.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            String format = scanResult.getFormatName();
            String result = scanResult.getContents();
            // A cancelled scan has no contents, so nothing is added.
            if (format != null && result != null) {
                Log.d("SCAN SUCCESS", "Scanned "+format +" with "+result);
                addSerial(result);
            }
            else
                Log.d("SCAN FAIL", "Format or result null");
        } else {
            Log.d("SCAN FAIL", "No scanResult, allowing typed checkin");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mcontext = null;
    }

    public void updateHeader() {
        String headerText="";

        // A short id from the question takes priority over the numbered header.
        if(q.short_id!=null)
            headerText = q.short_id;
        else
            headerText = "Question "+String.valueOf(pos+1)+"/"+String.valueOf(total);

        if(unsaved)
            headerText = "* "+headerText;
        // tvHeader is null until onCreateView runs, so early calls only compute the text.
        if(tvHeader!=null)
            tvHeader.setText(headerText);

    }

    /**
     * Passes no Bundle, so photo, drawing and location questions store nothing through this
     * overload.
     */
    public boolean saveResponse() {
        return saveResponse(null);
    }

    /**
     * Checks a number against the "maxValue" and "minValue" settings; a missing or blank bound
     * becomes the Long limit, e.g. min "1", max "10" and data "12" show the dialog and return
     * false. A parse failure is logged and returns true.
     */
    private boolean rangeValidation(String data, Map validation){
        try {
            String strMax = (String) validation.get("maxValue");
            String strMin = (String) validation.get("minValue");
            String invalidText = (String) validation.get("invalid_reply_text");
            long max = strMax != null && !strMax.trim().isEmpty() ?
                    Long.parseLong(strMax): Long.MAX_VALUE;
            long min = strMin != null && !strMin.trim().isEmpty() ?
                    Long.parseLong(strMin): Long.MIN_VALUE;
            if(invalidText == null || invalidText.trim().isEmpty()){
                // Used only when the settings give no "invalid_reply_text" of their own.
                invalidText = String.format("Expected %s to between %s and %s", data, min, max);
            }
            if(Long.parseLong(data) > max || Long.parseLong(data) < min){
                showOutOfRangeDialog(invalidText);
                return false;
            }
        } catch(Exception e){
            RemoteLogger.log(e.toString());
        }
        return true;
    }

    /**
     * Checks the character count against "maxLength" and "minLength", where a missing minimum is
     * 0, e.g. maxLength "5" rejects "123456" after showing the dialog. A parse failure is logged
     * and returns true.
     */
    private boolean lengthValidation(String data, Map validation){
        try {
            String strMax = (String) validation.get("maxLength");
            String strMin = (String) validation.get("minLength");
            String invalidText = (String) validation.get("invalid_reply_text");
            long max = strMax != null && !strMax.trim().isEmpty() ?
                    Long.parseLong(strMax): Long.MAX_VALUE;
            long min = strMin != null && !strMin.trim().isEmpty() ?
                    Long.parseLong(strMin): 0;
            if(invalidText == null || invalidText.trim().isEmpty()){
                invalidText = String.format("Expected the length of %s to between %s and %s", data, min, max);
            }
            if(data.length() > max || data.length() < min){
                showOutOfRangeDialog(invalidText);
                return false;
            }
        } catch(Exception e){
            RemoteLogger.log(e.toString());
        }
        return true;
    }

    /**
     * Returns true when the question has no "validation" setting or the data is null or blank;
     * otherwise numbers go through the range check and barcode or open-ended answers through the
     * length check, each combined with success.
     */
    private boolean validateResponse(String data, boolean success){
        if(!q.settings.containsKey("validation") || data == null || data.trim().isEmpty()) {
            return true;
        }
        Map validation = (Map) q.settings.get("validation");
        if(q.typeNumber()){
            return rangeValidation(data, validation) && success;
        } else if (q.typeBarCode() || q.typeOE()) {
            return lengthValidation(data, validation) && success;
        }
        return success;

    }

    public void showOutOfRangeDialog(String title){
        Util.showDialog(getActivity(), "Response out of range", title);
    }

    /**
     * Returns the validation result, not whether anything was written; a save happens only when
     * csr exists, the value was read and validation passed.
     */
    public boolean saveResponse(Bundle data) {
        String choice = null;
        boolean saved=false;
        boolean waitForUpdate = false;
        boolean success = true;
        boolean valid = true;

        // For action 1, an open-ended or number answer must match the phone_number_pattern
        // resource; a mismatch skips the save block, so nothing is stored and the page stays
        // unsaved.
        if(q.action == 1 ) {
            if (q.typeOE()) {
                Pattern pattern = Pattern.compile(getString(R.string.phone_number_pattern));
                success = (pattern.matcher(etOE.getText().toString())).matches();
            } else if (q.typeNumber()) {
                Pattern pattern = Pattern.compile(getString(R.string.phone_number_pattern));
                success = (pattern.matcher(etNumber.getText().toString())).matches();
            }
        }


        if (csr != null &&  success) {

            if (q.typeMC()) {
                // Saves the checked id, or "-1" when no button is checked.
                choice = String.valueOf(rgMC.getCheckedRadioButtonId());
                saved=true;
            } else if (q.typeMultiSelect()) {
                ArrayList<String> choices = new ArrayList<>();

                // Collects the ids of checked boxes, e.g. boxes 1 and 3 give "1,3" and none gives
                // an empty string; ids without a checkbox return null and are skipped.
                for (int i = 0; i < llHolder.getChildCount(); i++) {
                    CheckBox ch = (CheckBox) llHolder.findViewById(i + 1);
                    if (ch != null && ch.isChecked())
                        choices.add(String.valueOf(ch.getId()));
                }

                choice = TextUtils.join(",", choices);
                saved=true;

            } else if (q.typeRank()) {
                ArrayList<String> rankedChoices = new ArrayList<>();

                for (int i = 0; i < llHolder.getChildCount(); i++) {
                    Spinner spinner = (Spinner) llHolder.findViewById(i + 1);
                    if (spinner != null) {

                        // The selected label is a rank number or the Unranked label, which is
                        // stored as "0", e.g. three spinners give "2,0,1".
                        String selectedRank = (String) spinner.getSelectedItem();

                        if(selectedRank!=null && selectedRank.length()>0) {
                            if (selectedRank.equals(UNRANKED_LABEL))
                                rankedChoices.add("0");
                            else
                                rankedChoices.add(String.valueOf(selectedRank));
                        }
                        else
                            rankedChoices.add("0");

                    }
                    else
                        rankedChoices.add("0");
                }
                choice = TextUtils.join(",", rankedChoices);
                saved=true;
            } else if (q.typeNumber()) {
                choice = etNumber.getText().toString();
                // An empty number field leaves saved false, so nothing is stored and the page
                // stays unsaved.
                if (choice.length() > 0)
                    saved=true;
            }
            else if(q.typeBarCode())
            {
                // Takes the newest serial; an empty list sets success false and leaves saved
                // false.
                if(adapter.getCount()>0 && adapter.getItem(0).length()>0) {
                    choice = adapter.getItem(0);
                    saved = true;
                }
                else
                    success = false;
            }
            else if (q.typeOE()) {
                choice = etOE.getText().toString();
                saved=true;
            } else if (q.typeDate()) {
                // Dates are stored as "yyyy-MM-dd" and times below as 24-hour "HH:mm".
                choice = new SimpleDateFormat("yyyy-MM-dd").format(Util.getDateFromDatePicker(dpDate));
                saved=true;
            } else if (q.typeTime()) {
                choice = new SimpleDateFormat("HH:mm").format(Util.getTimeFromPicker(tpTime));
                saved=true;
            } else if (q.typePhoto()) {
                // The path must come in the Bundle; waitForUpdate makes populateResponse load the
                // image right after saving.
                if(data!=null && data.containsKey("path")) {
                    choice = data.getString("path");
                    saved=true;
                    waitForUpdate=true;
                }
            } else if (q.typeDrawing()) {
                if(data!=null) {
                    if (data.containsKey("path")) {
                        choice = data.getString("path");
                        saved=true;
                        waitForUpdate=true;
                    }
                    else
                    {
                        RemoteLogger.log("CS: "+cskey+" couldn't find path to image");
                    }
                }
            }
            else if (q.typeGeo()) {
                // Stored as "lat,lon", e.g. 12.5 and -3.25 give "12.5,-3.25".
                if(data!=null && data.containsKey("lat")) {
                    Double lat = data.getDouble("lat");
                    Double lon = data.getDouble("lon");
                    choice = String.valueOf(lat)+","+String.valueOf(lon);
                    saved=true;
                    waitForUpdate=true;
                }
            }
            //if saved and valid.. Save to csr..
            // An answer that fails validation is not stored, and the page stays unsaved.
            valid = validateResponse(choice, success);
            // A value that fails validation is never written, and unsaved and the header are left
            // untouched.
            if(saved && valid){
                //But only if response changed...
                if (!choice.equals(csr.response)) {
                    csr.response = choice;

                    RemoteLogger.log("CS: "+cskey+" Saving choice: "+csr.printResponse(q));

                    // The change time is the current timestamp cast to int before the record is
                    // written.
                    csr.change_ts = (int) Util.nowTimestamp();
                    csr.SaveToDB(mcontext);

                } else {

                    RemoteLogger.log("CS: "+cskey+" Not saving choice - unchanged: "+csr.printResponse(q));
                }

                //for options with immediate feedback.. like photo..
                if (waitForUpdate)
                    populateResponse();

                // Cleared only on this path, so the asterisk disappears only after an accepted
                // save.
                unsaved = false;
                updateHeader();

            }

        }

        return valid;
    }



    /**
     * Puts csr.response back into the widgets; callers must ensure csr is present, as onCreateView
     * does by checking isAnswered first.
     */
    public void populateResponse() {
        Log.d("MYLOG", "Populating response for qid " + q.qid + ", response: " + csr.response);

        if (q.typeMC()) {
                    // The stored MC answer is the radio id, so it is parsed and checked directly.
                    rgMC.check(Integer.parseInt(csr.response));
        } else if (q.typeNumber()) {
                    etNumber.setText(String.valueOf(csr.response));
        } else if (q.typeOE()) {
                    etOE.setText(csr.response);
        } else if (q.typeDate()) {
                    Util.setDatePickerFromString(dpDate, csr.response);
        } else if (q.typeTime()) {
                    Util.setTimePickerFromString(tpTime, csr.response);
        } else if (q.typePhoto() || q.typeDrawing()) {

                    RemoteLogger.log("CS: "+cskey+" Populating image response for qid " + q.qid + ", response: " + csr.response);
                    if (csr.response != null) {
                        String path = csr.response;

                        // Photos and drawings share this path and differ only in the target view.
                        ImageView imageView = q.typeDrawing() ? ivDrawing : ivCurrPhoto;

                        // Loads the saved image file and scales it to fit the view without
                        // cropping.
                        Picasso.with(mcontext).load(new File(path))
                                            .fit().centerInside()
                                            .into(imageView);

                    }

        } else if (q.typeMultiSelect()) {

            if (llHolder == null)
                return;

            // Checks each box whose 1-based number is listed, e.g. "2,4" checks the second and
            // fourth; boxes not listed are left as they are.
            String[] mcsr = TextUtils.split(csr.response, ",");

            for (int i = 0; i < llHolder.getChildCount(); i++) {
                boolean currChoice = false;
                for (int j = 0; j < mcsr.length; j++) {
                    if (Integer.parseInt(mcsr[j]) == (i + 1)) {
                        currChoice = true;
                        break;
                    }
                }
                if (currChoice) {
                    CheckBox cb = (CheckBox) llHolder.findViewById(i + 1);
                    if (cb != null) {
                        cb.setChecked(true);
                    }
                }

            }
        } else if (q.typeRank()) {

            String[] mcsr = TextUtils.split(csr.response, ",");

            for (int i = 0; i < mcsr.length; i++) //i is indexed from 0..  number of elements is equal to length of array
            {

                // A stored rank equals the spinner position because Unranked sits at position 0,
                // e.g. "2,0,1" selects 2, Unranked and 1.
                int rank = Integer.parseInt(mcsr[i]);

                Spinner spinner = (Spinner) llHolder.findViewById(i + 1);
                if (spinner != null) {
                    if(rank!=0)
                        spinner.setSelection(rank);
                    else
                        spinner.setSelection(0);//user choice to have unranked option
                }
            }

        } else if (q.typeGeo()) {
            // Only a status icon is shown: one for a stored location and another when none is
            // stored.
            boolean locSet = (csr.response != null);
            ivGeoloc.setImageResource(locSet ? R.drawable.loc_ok : R.drawable.loc_none);
        }
        else if(q.typeBarCode())
        {
            // A null response adds nothing, nor does the serial the page already shows.
            if (!TextUtils.equals(csr.response, response))
                addSerial(csr.response);
        }

    }

    /**
     * The pager reports visibility here, so only the shown page records edits as unsaved.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            startChangeListening();
        } else {
            stopChangeListening();
        }
    }

    public void startChangeListening() {
        Log.d("MYLOG", "startChangeListening - " + (q != null ? q.toString() : "???"));
        change_listening = true;
    }

    public void stopChangeListening() {
        change_listening = false;
    }

    /**
     * Outside listening, changes are logged remotely and do not mark the page.
     */
    public void markUnsaved() {

        if (change_listening) {
            Log.d("MYLOG", "marking unsaved - " + q.toString());
            unsaved = true;
            updateHeader();
        } else {
            RemoteLogger.log("markUnsaved while not change listening for " + q.toString());
        }
    }

    /**
     * Called from the watcher's onTextChanged, so it runs for every text change.
     */
    public void doBeforeTextChanged(CharSequence s) {
        markUnsaved();
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {
        // Listening stops before the widgets are torn down, so late widget callbacks do not mark
        // the page.
        stopChangeListening();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        stopChangeListening();
        super.onDestroy();
    }

    /**
     * One watcher serves both etNumber and etOE; only onTextChanged does any work.
     */
    TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            QuestionFragment.this.doBeforeTextChanged(s);
        }
    };

}
