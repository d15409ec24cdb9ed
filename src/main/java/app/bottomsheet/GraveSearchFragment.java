/*
 * Runs a grave search form: the user enters any of first, last or father's name and a burial date
 * range, and the fragment sends those values to ApiClient and lists the matching records. A search
 * click checks the name fields, builds a GraveSearch query, clears the old results and calls
 * requestSearch, which turns the query into request parameters. The reply comes back through
 * postToUi to showSearchResult or showSearchError, and both end in populateResults. The fields
 * isSearching and hasPendingSearch track whether the results panel is showing and whether a
 * request is still open. Back navigation reads both flags.
 */
package app.bottomsheet;

import app.ui.base.BaseFragment;

import app.model2.CemeteryRecord;
import app.search2.GraveSearchAdapter;
import date.CurrentDate;
import api.ApiClient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.traffic.mashhad.R;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model.GraveSearch;
import org.zenvevex.neshan.widget.DatePicker;

public class GraveSearchFragment extends BaseFragment implements View.OnClickListener {
    public TextInputLayout firstNameLayout;
    public TextInputLayout lastNameLayout;
    public TextInputLayout fatherNameLayout;
    public TextInputEditText firstNameInput;
    public TextInputEditText lastNameInput;
    public TextInputEditText fatherNameInput;
    public TextInputEditText buryStartDateInput;
    public TextInputEditText buryEndDateInput;
    public Button searchButton;
    public Toolbar toolbar;
    public ProgressBar progressBar;
    public TextView notFoundView;
    public LinearLayout resultLayout;
    public RecyclerView resultList;
    public ArrayList<CemeteryRecord> persons;
    public GraveSearchAdapter adapter;
    public GraveSearch query;
    public Typeface typeface;
    public TextView titleView;
    /**
     * True while the results panel is shown instead of the form. Only updateVisibility sets it.
     */
    public Boolean isSearching = Boolean.FALSE;
    /**
     * True from the moment a request is sent until its reply or error is handled, or until the
     * reply arrives with no activity attached. While it is true, back navigation is blocked.
     */
    public Boolean hasPendingSearch = Boolean.FALSE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View createView(LayoutInflater inflater) {
        // Every view lookup below depends on this layout. The fields must be set here, before
        // initListeners and initViews use them.
        View rootView = inflater.inflate(R.layout.float_grave_search_fragment, (ViewGroup) getView());
        typeface = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_path));
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        titleView = (TextView) rootView.findViewById(R.id.toolbar_title);
        progressBar = rootView.findViewById(R.id.progressBar);
        firstNameInput = rootView.findViewById(R.id.grave_search_first_name);
        lastNameInput = rootView.findViewById(R.id.grave_search_last_name);
        fatherNameInput = rootView.findViewById(R.id.grave_search_father_name);
        buryStartDateInput = rootView.findViewById(R.id.grave_search_bury_start_date);
        buryEndDateInput = rootView.findViewById(R.id.grave_search_bury_end_date);
        searchButton = rootView.findViewById(R.id.grave_search_do_search);

        // the burial date range defaults to 1350/01/01 up to today
        String today = (new CurrentDate()).getFormattedDate();
        // The date picker dialog later strips the slashes from this text and reads it as a number,
        // so the default must keep the digits-and-slashes form.
        buryStartDateInput.setText("1350/01/01");
        buryEndDateInput.setText(today);
        firstNameLayout = rootView.findViewById(R.id.grave_search_first_name_ti);
        lastNameLayout = rootView.findViewById(R.id.grave_search_last_name_ti);
        fatherNameLayout = rootView.findViewById(R.id.grave_search_father_name_ti);
        // The adapter keeps this same list instance, so later changes must go into it in place
        // (clear/add) and be followed by notifyDataSetChanged, never by reassigning the field.
        persons = new ArrayList<>();
        resultLayout = rootView.findViewById(R.id.grave_search_result);
        notFoundView = rootView.findViewById(R.id.grave_search_result_not_found);
        resultList = rootView.findViewById(R.id.grave_search_list);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        resultList.setLayoutManager(lm);
        DividerItemDecoration dividerItemDecoration =
                new DividerItemDecoration(resultList.getContext(), lm.getOrientation());
        resultList.addItemDecoration(dividerItemDecoration);
        adapter = new GraveSearchAdapter(getContext(), persons);
        resultList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void initListeners() {
        buryStartDateInput.setOnClickListener(this);
        buryEndDateInput.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing in any one name field clears the shared error on all three, because the
                // validation error is set on all three together.
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        firstNameInput.addTextChangedListener(textWatcher);
        lastNameInput.addTextChangedListener(textWatcher);
        fatherNameInput.addTextChangedListener(textWatcher);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Hides the soft keyboard before the fragment pauses, using whichever view currently has
        // focus. The null checks skip this when no view has focus.
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getActivity().getCurrentFocus();
        if (inputMethodManager != null && view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        super.onPause();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void initViews() {
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if (((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar();
            Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        }
        titleView.setTypeface(typeface);
    }

    @Override
    public boolean allowsBackNavigation() {
        // When the form is showing, back asks MainActivity2 to deliver a CLOSE_SEARCH intent to
        // SearchFragment. When results are showing, back is ignored while a request is open, and
        // otherwise returns to the form. The method returns false on every path.
        if (!isSearching) {
            ((MainActivity2) getActivity()).dispatchIntentTo(
                    org.zenvevex.neshan.fragments.FloatFragment.SearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        } else {
            if (hasPendingSearch) {
                return false;
            }
            progressBar.setVisibility(View.GONE);
            // Passing false for isSearching brings back the form and the search button and hides
            // the results panel.
            updateVisibility(false, false);
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            allowsBackNavigation();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.grave_search_bury_start_date:
                showDatePicker(getResources().getString(R.string.date_dialog_pls_choose_start_date), buryStartDateInput);
                break;
            case R.id.grave_search_bury_end_date:
                showDatePicker(getResources().getString(R.string.date_dialog_pls_choose_end_date), buryEndDateInput);
                break;
            case R.id.grave_search_do_search:
                String errorMessage = null;
                firstNameLayout.setError(null);
                lastNameLayout.setError(null);
                fatherNameLayout.setError(null);
                // Checks the trimmed text, so fields holding only spaces count as empty. The
                // search goes ahead when at least one of the three names is given.
                if (firstNameInput.getText().toString().trim().length() == 0 &&
                        lastNameInput.getText().toString().trim().length() == 0 &&
                        fatherNameInput.getText().toString().trim().length() == 0)
                    errorMessage = "وارد کردن حداقل یکی از ۳ فیلد الزامی است";
                if (errorMessage != null) {
                    // The same error is set on all three layouts because no single field is wrong
                    // on its own.
                    firstNameLayout.setError(errorMessage);
                    lastNameLayout.setError(errorMessage);
                    fatherNameLayout.setError(errorMessage);
                } else {
                    // Empties the previous results before the request, so populateResults only
                    // adds the new records.
                    persons.clear();
                    adapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.VISIBLE);
                    updateVisibility(true, false);
                    query = new GraveSearch(firstNameInput.getText().toString().trim(),
                            lastNameInput.getText().toString().trim(),
                            fatherNameInput.getText().toString().trim(),
                            buryStartDateInput.getText().toString().trim(),
                            buryEndDateInput.getText().toString().trim(),
                            "", "", "", "", "");
                    hasPendingSearch = true;
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    View view2 = getActivity().getCurrentFocus();
                    if (inputMethodManager != null && view2 != null)
                        inputMethodManager
                                .hideSoftInputFromWindow(view2.getWindowToken(), 0);
                    // Must come after query is set, because buildSearchParams reads every value
                    // from query.
                    requestSearch();
                }
                break;
        }
    }

    /**
     * Turns the current query into the request map. The "resName" value "res" matches the
     * top-level key that showSearchResult reads from the reply. Throws if query has not been set
     * by a search click yet.
     */
    public final Map<String, String> buildSearchParams() {
        Map<String, String> parameters = new HashMap();
        parameters.put("module", "ZurichMobileV10");
        parameters.put("method", "getGraveYard");
        parameters.put("resName", "res");
        parameters.put("FirstName", query.getFirstName());
        parameters.put("LastName", query.getLastName());
        parameters.put("FatherName", query.getFatherName());
        parameters.put("DafnDateFrom", query.getFormattedDafnDateFrom());
        parameters.put("DafnDateTo", query.getFormattedDafnDateTo());
        parameters.put("First", query.getFirst());
        parameters.put("Last", query.getLast());
        parameters.put("Part", query.getPart());
        parameters.put("Row", query.getRow());
        parameters.put("Number", query.getNumber());
        new StringBuilder().append("createParams: %%%%%%%%%%%%%%%%%%% :: ").append(parameters.toString());
        return parameters;
    }

    public final void requestSearch() {
        // Both callbacks go through postToUi, so the result and error handlers touch views on the
        // UI thread.
        ApiClient.request(buildSearchParams(), response -> postToUi(() ->
                showSearchResult(response)), error -> postToUi(() -> showSearchError(error)));
    }

    /**
     * When the fragment has no activity, the action is dropped and only the pending flag is
     * cleared. This lets a later back press go through instead of being blocked forever.
     */
    private void postToUi(Runnable action) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(action);
        else
            hasPendingSearch = Boolean.FALSE;
    }

    private void showSearchResult(JSONObject jSONObject) {
        new StringBuilder().append("doGraveSearch: &&&&&&&&&&&&&&&&&&&&&&&&& :: ").append(jSONObject.toString());
        hasPendingSearch = Boolean.FALSE;
        try {
            // Persons is read as a string and not as an array. Only text that starts with "[" and
            // ends with "]" is passed on to the JSON parser; anything else shows an empty result.
            String persons = jSONObject.getJSONObject("res")
                    .getJSONObject("data").getString("Persons");
            if (persons.startsWith("[") && persons.endsWith("]"))
                populateResults(persons);
            else
                populateResults("[]");
        }
        catch (JSONException e) {
            e.printStackTrace();
            // A reply missing res, data or Persons is handled like an empty result, so the
            // progress bar still hides and the not-found view appears.
            populateResults("[]");
        }
    }

    private void showSearchError(Exception error) {
        hasPendingSearch = Boolean.FALSE;
        // An error shows the same empty state as a search with no matches.
        populateResults("[]");
        (new StringBuilder()).append(error.getMessage()).append("");
    }

    public final void populateResults(String responseJSON) {
        // Parses the JSON array into records with Gson. The input is either the Persons text or
        // "[]".
        ArrayList<CemeteryRecord> newPersons = new com.google.gson.Gson().fromJson(responseJSON, new com.google.gson.reflect.TypeToken<List<CemeteryRecord>>() {
        }.getType());
        progressBar.setVisibility(View.GONE);
        // records without a burial place are left out of the list
        for (CemeteryRecord person : newPersons)
            if (!person.getDafnPlace().equals("0-0-0"))
                this.persons.add(person);
        // The empty check counts the records left after the burial-place filter, so a search that
        // finds only records with place "0-0-0" shows the not-found view.
        updateVisibility(isSearching, this.persons.size() == 0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the visibility of the list, the not-found view, the results panel and the search button
     * from two flags, then stores isSearching. For example, (true, false) shows the results panel
     * and the list and hides the not-found view and the search button.
     */
    public final void updateVisibility(boolean isSearching, boolean isPersonsEmpty) {
        int i = 8;
        resultList.setVisibility(isPersonsEmpty ? View.GONE : View.VISIBLE);
        notFoundView.setVisibility(isPersonsEmpty ? View.VISIBLE : View.GONE);
        resultLayout.setVisibility(isSearching ? View.VISIBLE : View.GONE);
        Button button = searchButton;
        // The search button uses the reverse of the results panel: View.GONE (8) while searching,
        // View.VISIBLE (0) otherwise.
        if (!isSearching)
            i = 0;
        button.setVisibility(i);
        this.isSearching = isSearching;
    }

    public final void showDatePicker(String message, final TextInputEditText updateField) {
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.date_picker_dialog);
        ((TextView) dialog.findViewById(R.id.date_picker_dialog_text)).setText(message);
        final DatePicker datePickerDialogDatePicker = dialog.findViewById(R.id.date_picker_dialog_dp);
        ((Button)dialog.findViewById(R.id.date_picker_dialog_btn))
                .setOnClickListener(view -> {
                    // Before accepting a date, checks it against the other end of the range as
                    // integers. The field text has its slashes removed, so "1350/01/01" becomes
                    // 13500101. If the check fails, a toast is shown and the dialog stays open.
                    if (updateField.getId() == R.id.grave_search_bury_start_date) {
                        int startDateValue = Integer.parseInt(datePickerDialogDatePicker.formatDate("yyyymmdd"));
                        int endDateValue = Integer.parseInt(buryEndDateInput.getText().toString().trim().replace("/", ""));
                        if (startDateValue > endDateValue) {
                            Toast.makeText(getContext(), "تاریخ شروع نمی تواند بزرگتر از تاریخ پایان باشد", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else {
                        int endDateValue = Integer.parseInt(datePickerDialogDatePicker.formatDate("yyyymmdd"));
                        int startDateValue = Integer.parseInt(buryStartDateInput.getText().toString().trim().replace("/", ""));
                        if (endDateValue < startDateValue) {
                            Toast.makeText(getContext(), "تاریخ پایان نمی تواند کوچکتر از تاریخ شروع باشد", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The new text keeps the slashed form, so the next check can strip the slashes
                    // again to compare.
                    updateField.setText(datePickerDialogDatePicker.formatDate("yyyy/mm/dd"));
                    dialog.dismiss();
                });
        dialog.show();
    }
}
