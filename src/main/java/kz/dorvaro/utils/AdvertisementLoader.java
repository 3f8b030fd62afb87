/*
 * Builds an advertisement screen at run time from a JSON description fetched over HTTP.
 * loadOrganizationAdv requests the ad for an organization and the screen width, stores the
 * returned ad id, passes the "views" array to renderViews and then reports the impression with
 * sendShow. renderViews dispatches each entry on its "type" to a load method, sizes the result for
 * its parent with setLayoutParams and adds it. Container types call renderViews again on their own
 * children, so the tree is built depth first. The ad and organization ids kept in fields are
 * shared by the show and click reports.
 */
package kz.dorvaro.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import kz.dorvaro.pb.R;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One loader is bound to one activity and one root group, and each load appends views to that
 * group without removing earlier ones.
 */
public class AdvertisementLoader {

    private static String LOG_TAG = AdvertisementLoader.class.getSimpleName();
    private ViewGroup mRootViewGroup;
    private Activity activity;
    /**
     * Width in pixels of the default display, read once in the constructor and sent as the second
     * argument of the ad request URL, so a later rotation does not change it.
     */
    private int displayWidth;
    /**
     * Set from the response's "ad_id" and read by sendShow and sendClick; it stays 0 until a
     * response has been parsed.
     */
    private long mAdvId;
    /**
     * Set at the start of every load, before the response arrives, and used in both report URLs.
     */
    private long mOrganizationId;

    public AdvertisementLoader(Activity activity, ViewGroup rootLayout) {
        mRootViewGroup = rootLayout;
        this.activity = activity;

        // getSize gives the usable display size in pixels; only its width is kept.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        displayWidth = size.x;
    }


    /**
     * The URL is the adv_api_url resource followed by the url_adv_format resource formatted with
     * the organization id first and the screen width second.
     */
    public void loadOrganizationAdv(long organizationId) {
        mOrganizationId = organizationId;
        StringBuilder url = new StringBuilder(activity.getString(R.string.adv_api_url)).append(
                String.format(activity
                .getString(R.string.url_adv_format), mOrganizationId, displayWidth));
        HttpHelper httpHelper = new HttpHelper(url.toString(), new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... values) {

            }

            @Override
            public void onPostExecute(String str) {
                try {
                    // An empty or null response is dropped silently: no views are built and no
                    // show is reported.
                    if (!TextUtils.isEmpty(str)) {
                        JSONObject adv = new JSONObject(str);
                        if (adv != null) {
                            // getInt throws when "ad_id" is missing or not numeric, and a missing
                            // "views" array throws too; the catch below then skips both rendering
                            // and the show report.
                            mAdvId = adv.getInt("ad_id");
                            JSONArray views = adv.getJSONArray("views");
                            AdvertisementLoader.this.renderViews(mRootViewGroup, views);
                            // Sent after rendering even if some entries failed, because
                            // renderViews catches errors per entry.
                            sendShow();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, HttpGet.class);
        httpHelper.execute();
    }

    /**
     * Each array entry is handled on its own: an entry that throws a JSONException is logged and
     * dropped while its siblings still render. Entries whose "type" matches none of the known
     * names are ignored without an error.
     */
    private void renderViews(ViewGroup viewGroup, JSONArray views) throws JSONException {
        for (int i = 0; i < views.length(); i++) {
            try {
                JSONObject view = views.getJSONObject(i);
                // получаем тип вьюхи
                String type = view.getString("type");
                View newView = null;
                if (type.equals("EDIT_TEXT")) {
                    newView = loadEditText(view);
                } else if (type.equals("BUTTON")) {
                    newView = loadButton(view);
                } else if (type.equals("TEXT_VIEW")) {
                    newView = loadTextView(view);
                } else if (type.equals("RADIO_BUTTON")) {
                    newView = loadRadioButton(view);
                } else if (type.equals("IMAGE_VIEW")) {
                    newView = loadImageView(view);
                } else if (type.equals("CHECK_BOX")) {
                    newView = loadCheckBox(view);
                } else if (type.equals("DATE_PICKER")) {
                    newView = loadDatePicker(view);
                } else if (type.equals("TIME_PICKER")) {
                    newView = loadTimePicker(view);
                } else if (type.equals("SPINNER")) {
                    // Only spinners need the parent group, to look up an earlier sibling named by
                    // "parent_id".
                    newView = loadSpinner(viewGroup, view);
                } else if (type.equals("RELATIVE_LAYOUT")) {
                    newView = loadRelativeLayout(view);
                } else if (type.equals("LINEAR_LAYOUT")) {
                    newView = loadLinearLayout(view);
                } else if (type.equals("RADIO_GROUP")) {
                    newView = loadRadioGroup(view);
                }

                if (newView != null) {
                    // Params are chosen from the parent's type and set before addView; without
                    // them the group would fall back to its default params.
                    setLayoutParams(viewGroup, newView, view);
                    viewGroup.addView(newView);
                    // The id is assigned after adding, as 0 when absent; radio groups, spinners
                    // and relative-layout rules depend on ids of entries already processed.
                    int id = view.optInt("id");
                    newView.setId(id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Reports a click with a GET to adv_api_url plus url_adv_clicked formatted with the ad id and
     * then the organization id; the response is ignored.
     */
    private void sendClick() {
        StringBuilder advClickUrl = new StringBuilder(activity.getString(R.string.adv_api_url))
                .append(String.format(activity.getString(R.string.url_adv_clicked), mAdvId,
                        mOrganizationId));
        HttpHelper httpHelper = new HttpHelper(advClickUrl.toString(),
                new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... values) {}

            @Override
            public void onPostExecute(String result) {}
        }, HttpGet.class);
        httpHelper.execute();
    }

    /**
     * Same request shape as sendClick but with url_adv_shown, sent once per successfully parsed
     * load.
     */
    private void sendShow() {
        StringBuilder advShowUrl = new StringBuilder(activity.getString(R.string.adv_api_url))
                .append(String.format(activity.getString(R.string.url_adv_shown), mAdvId,
                        mOrganizationId));
        HttpHelper httpHelper = new HttpHelper(advShowUrl.toString(),
                new HttpHelper.IEventListener() {
            @Override
            public void onProgressUpdate(Integer... values) {}

            @Override
            public void onPostExecute(String result) {}
        }, HttpGet.class);
        httpHelper.execute();
    }

    /**
     * Only the label is read here; the button's id comes from renderViews, which RadioGroup.check
     * and getParamValue rely on.
     */
    private View loadRadioButton(JSONObject view) {
        RadioButton radioButton = new RadioButton(activity);
        radioButton.setText(view.optString("text"));
        return radioButton;
    }

    /**
     * The JSON entry is not read: every time picker uses 24-hour mode and starts at hour 11.
     */
    private View loadTimePicker(JSONObject view) {
        TimePicker timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(11);
        return timePicker;
    }

    /**
     * Both "children" and "orientation" are required; a missing one throws and the caller drops
     * the whole container entry. Any orientation other than "vertical" keeps the horizontal
     * default.
     */
    private View loadLinearLayout(JSONObject view) throws JSONException {
        JSONArray children = view.getJSONArray("children");
        LinearLayout linearLayout = new LinearLayout(activity);
        String orientation = view.getString("orientation");
        if (orientation.equals("vertical")) {
            linearLayout.setOrientation(LinearLayout.VERTICAL);
        }
        // Children are rendered into this layout before it is attached to its own parent, so their
        // params come from the LinearLayout branch of setLayoutParams.
        renderViews(linearLayout, children);
        return linearLayout;
    }

    /**
     * The "radio_buttons" entries are rendered like any children, so they may be of any type; a
     * RadioGroup is a LinearLayout, so they get LinearLayout params.
     */
    private View loadRadioGroup(JSONObject view) throws JSONException {
        JSONArray radioButtons = view.getJSONArray("radio_buttons");
        RadioGroup radioGroup = new RadioGroup(activity);
        renderViews(radioGroup, radioButtons);
        // This works because renderViews has already given each child its JSON id; only a
        // "checked_button_id" matching one of those ids marks a visible button.
        radioGroup.check(view.optInt("checked_button_id"));
        return radioGroup;
    }

    /**
     * Children get RelativeLayout params, so their "rightOf" and "leftOf" rules refer to sibling
     * ids set by renderViews.
     */
    private View loadRelativeLayout(JSONObject view) throws JSONException {
        JSONArray children = view.getJSONArray("children");
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        renderViews(relativeLayout, children);
        return  relativeLayout;
    }

    /**
     * The calendar pane is hidden so only the spinners show. "min_date" and "max_date" go to
     * setMinDate and setMaxDate, which take milliseconds since the epoch; 0 or an absent key
     * leaves that bound unset.
     */
    private View loadDatePicker(JSONObject view) {
        DatePicker datePicker = new DatePicker(activity);
        datePicker.setCalendarViewShown(false);
        long minDate = view.optLong("min_date");
        if(minDate != 0) {
            datePicker.setMinDate(minDate);
        }
        long maxDate = view.optLong("max_date");
        if(maxDate != 0) {
            datePicker.setMaxDate(maxDate);
        }
        return datePicker;
    }

    /**
     * "isChecked" defaults to unchecked when absent, and "text" to an empty label.
     */
    private View loadCheckBox(JSONObject view) {
        CheckBox checkBox = new CheckBox(activity);
        String text = view.optString("text");
        checkBox.setText(text);
        checkBox.setChecked(view.optBoolean("isChecked"));
        return checkBox;
    }

    /**
     * "src" is required and is appended to the adv_api_url resource, so it is a path relative to
     * that base; the loaded result goes to a SimpleOnResolveListener built on this view.
     */
    private View loadImageView(JSONObject view) throws JSONException {
        ImageView imageView = new ImageView(activity);
        StringBuilder srcUrl = new StringBuilder(activity.getString(R.string.adv_api_url));
        srcUrl.append(view.getString("src"));
        ImageResolver.resolve(activity, srcUrl.toString(), 0,
                new ImageResolver.SimpleOnResolveListener(imageView));
        final String url = view.optString("action_click");
        // Only an image with a non-empty "action_click" is clickable; a click opens that URL with
        // an ACTION_VIEW intent and then reports the click.
        if (!TextUtils.isEmpty(url)) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(browserIntent);
                    sendClick();
                }
            });
        }
        return imageView;
    }

    /**
     * The id set here is set again by renderViews with the same value. "text_size" goes to
     * setTextSize, which uses scaled pixels, and an explicit 0 keeps the widget's default size.
     * Only the "text_type" value "bold" changes the typeface.
     */
    private View loadTextView(JSONObject view) throws JSONException {
        TextView textView = new TextView(activity);
        int id = view.optInt("id");
        String text = view.optString("text");
        double textSize = view.optDouble("text_size");
        textView.setId(id);
        textView.setText(text);
        if (textSize != 0)
            textView.setTextSize((float) textSize);
        String textType = view.optString("text_type");
        if (textType.equals("bold"))
            textView.setTypeface(Typeface.DEFAULT_BOLD);

        return textView;
    }

    /**
     * The click handler is attached only when "action_url" is non-empty and "action_params" is an
     * array; otherwise pressing the button does nothing.
     */
    private View loadButton(JSONObject view) throws JSONException {
        Button button = new Button(activity);
        int id = view.optInt("id");
        String text = view.optString("text");
        button.setText(text);
        button.setId(id);
        final String actionUrl = view.optString("action_url");
        final JSONArray jsonArrayParams = view.optJSONArray("action_params");
        if (!TextUtils.isEmpty(actionUrl) && jsonArrayParams != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StringBuilder params = new StringBuilder();
                    String paramValue;
                    try {
                        // Each param names a control by "control_id". Entries with id 0, or whose
                        // control is not found, are skipped. A null from getParamValue aborts the
                        // whole click: no URL toast and no click report.
                        for (int i = 0; i < jsonArrayParams.length(); i++) {
                            JSONObject paramObject = jsonArrayParams.getJSONObject(i);
                            int controlId = paramObject.optInt("control_id");
                            if (controlId != 0) {
                                // The search starts at the window root, so a control anywhere on
                                // the screen, not only inside this ad, can match.
                                View viewRoot = v.getRootView();
                                View viewById = viewRoot.findViewById(controlId);
                                if (viewById != null) {
                                    paramValue = getParamValue(viewById, paramObject);
                                    if (paramValue == null)
                                        return;
                                    // Pairs are appended as name=value&, so params "a" with "x"
                                    // and "b" with "1" give "a=x&b=1&". "name" is required;
                                    // without it the catch ends the click with no toast and no
                                    // report.
                                    params.append(paramObject.getString("name"));
                                    params.append("=");
                                    params.append(paramValue);
                                    params.append("&");
                                }
                            }
                        }
                        // The collected request is shown as a toast of the action URL plus the
                        // parameter string; the only request sent here is the click report.
                        Toast.makeText(activity, actionUrl + params.toString(), Toast.LENGTH_LONG).show();
                        sendClick();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        return button;
    }

    /**
     * Returns a control's value as text, an empty string for control types not listed, or null to
     * stop the submission. For an EditText, null comes only when "nullable" is present and false
     * and the field is empty, after showing "message_if_null", which is then required.
     */
    private String getParamValue(View viewById, JSONObject param) throws JSONException {
        String value = "";
        if (viewById instanceof EditText) {
            value = ((EditText) viewById).getText().toString();
            if (param.has("nullable") && !param.getBoolean("nullable") &&
                    TextUtils.isEmpty(value)) {
                Toast.makeText(activity, param.getString("message_if_null"),
                        Toast.LENGTH_SHORT).show();
                return null;
            }
        } else if (viewById instanceof DatePicker) {
            DatePicker datePicker = (DatePicker)viewById;
            StringBuilder valueTmp = new StringBuilder();
            valueTmp.append(datePicker.getDayOfMonth());
            valueTmp.append(".");
            // getMonth is zero-based, hence the +1; day and month are not zero-padded.
            valueTmp.append(datePicker.getMonth() + 1);
            valueTmp.append(".");
            valueTmp.append(datePicker.getYear());
            value = valueTmp.toString();
        } else if (viewById instanceof TimePicker) {
            TimePicker timePicker = (TimePicker) viewById;
            StringBuilder valueTmp = new StringBuilder();
            // Hours and minutes are joined without padding, so 9:05 becomes "9:5".
            valueTmp.append(timePicker.getCurrentHour());
            valueTmp.append(":");
            valueTmp.append(timePicker.getCurrentMinute());
            value = valueTmp.toString();

        } else if (viewById instanceof CheckBox) {
            CheckBox checkBox = (CheckBox) viewById;
            // A checkbox gives "1" when checked and "0" otherwise.
            value = String.valueOf(checkBox.isChecked() ? 1 : 0);
        } else if (viewById instanceof RadioGroup) {
            RadioGroup radioGroup = (RadioGroup) viewById;
            int radioButtonID = radioGroup.getCheckedRadioButtonId();
            // The value sent is the checked button's label, not its id.
            if (radioButtonID != 0) {
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(radioButtonID);
                // nothing checked yields no button
                if (radioButton != null) {
                    value = radioButton.getText().toString();
                }
            }
        }
        return value;
    }


    /**
     * A "max_length" of 0 or an absent one becomes a limit of 1000 characters. "input_type" is
     * taken as a raw InputType flag value and defaults to plain text.
     */
    private View loadEditText(JSONObject view) throws JSONException {
        EditText editText = new EditText(activity);
        int id = view.optInt("id");
        String text = view.optString("text");
        String hint = view.optString("hint");
        int maxLength = view.optInt("max_length");
        int inputType = InputType.TYPE_CLASS_TEXT;
        if (view.has("input_type")) {
            inputType = view.getInt("input_type");
        }
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(maxLength == 0? 1000 : maxLength);
        editText.setId(id);
        editText.setInputType(inputType);
        editText.setText(text);
        editText.setHint(hint);
        editText.setFilters(FilterArray);
        return editText;
    }

    /**
     * Each "content_strings" entry gives a "key" shown as an item and an optional "values" list
     * tied to it. Without "parent_id" the keys fill this spinner directly. With "parent_id" the
     * keys fill the parent spinner instead, and choosing a key there fills this spinner with that
     * key's values, so this spinner stays empty until the parent has a selection.
     */
    private View loadSpinner(final ViewGroup viewGroup, JSONObject view) throws JSONException {
        Spinner spinner = new Spinner(activity);
        // Maps this spinner's JSON id to its key-to-values table; a fresh map is made on each call
        // and captured by the listener.
        final HashMap<Integer, HashMap<String, ArrayList<String>>> map = new HashMap<>();
        ArrayList<String> keys = new ArrayList<>();

        final JSONArray contentStrings = view.optJSONArray("content_strings");
        HashMap<String, ArrayList<String>> parentValues = new HashMap<>();
        if (contentStrings != null) {
            for (int i = 0; i < contentStrings.length(); i++) {
                JSONObject keyValues = contentStrings.getJSONObject(i);
                // Every key is listed, even one without "values"; selecting such a key leaves the
                // child spinner as it was. A repeated key appears twice, and its later values
                // replace the earlier ones.
                keys.add(keyValues.getString("key"));
                JSONArray valuesObject = keyValues.optJSONArray("values");
                if (valuesObject!= null) {
                    ArrayList<String> childValues = new ArrayList<>();
                    for (int j = 0; j < valuesObject.length() ; j++) {
                        JSONObject jsonObject = valuesObject.getJSONObject(j);
                        childValues.add(jsonObject.getString("value"));
                    }
                    parentValues.put(keyValues.getString("key"), childValues);
                }

            }
        }

        final int parentId = view.optInt("parent_id");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_spinner_item, keys);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (parentId != 0) {
            // The parent spinner must appear earlier in the same group, or the lookup finds
            // nothing and this entry is skipped as a bad one.
            Spinner parentSpinner = (Spinner) viewGroup.findViewById(parentId);
            if (parentSpinner == null)
                throw new JSONException("parent_id " + parentId + " names no earlier spinner in this group");
            parentSpinner.setAdapter(adapter);
            // "id" is required here; without it getInt throws and the spinner entry is dropped.
            map.put(view.getInt("id"), parentValues);

            // The parent's tag carries this spinner's id and its listener is replaced, so if
            // several spinners name the same parent, only the last one is driven by it.
            parentSpinner.setTag(view.getInt("id"));
            parentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position,
                                           long id) {
                    Spinner spinnerCurr = (Spinner)parent;
                    // The tag is read back as a number and used both as the map key and to find
                    // the child spinner in the window.
                    int currentSpinnerId = Integer.valueOf(spinnerCurr.getTag().toString());
                    if (map.containsKey(currentSpinnerId)) {
                        HashMap<String, ArrayList<String>> parentContent =
                                map.get(currentSpinnerId);
                        String currentParentValue = spinnerCurr.getAdapter()
                                .getItem(position).toString();
                        if (parentContent.containsKey(currentParentValue)) {
                            // Example: if the parent lists "A" and "B" and "A" has values "1" and
                            // "2", selecting "A" gives the child a new adapter listing "1" and
                            // "2".
                            ArrayList<String> arrayList = parentContent.get(currentParentValue);
                            Spinner childrenSpinner = (Spinner) parent.getRootView()
                                    .findViewById(currentSpinnerId);
                            if(childrenSpinner!= null) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                                        android.R.layout.simple_spinner_item, arrayList);
                                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                childrenSpinner.setAdapter(adapter);
                            }


                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            // A top-level spinner lists its own keys.
            spinner.setAdapter(adapter);
        }
        return spinner;
    }

    /**
     * Params are chosen by the parent's class; a parent that is neither a RelativeLayout nor a
     * LinearLayout gets no params here, so addView uses that group's defaults.
     */
    private static void setLayoutParams(ViewGroup viewGroup, View newView, JSONObject view) throws JSONException {
        if (viewGroup instanceof RelativeLayout) {
            // Only -2 means WRAP_CONTENT; any other value, including an absent key read as 0,
            // gives MATCH_PARENT.
            int width = view.optInt("width") == -2 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                    ViewGroup.LayoutParams.MATCH_PARENT;
            int height = view.optInt("height") == -2 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                    ViewGroup.LayoutParams.MATCH_PARENT;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // The alignment flags are booleans, while "rightOf" and "leftOf" take a sibling's id,
            // which RelativeLayout resolves among this group's children.
            if(view.has("parent_right") && view.getBoolean("parent_right")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if(view.has("parent_left") && view.getBoolean("parent_left")) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            if(view.has("rightOf")) {
                int rightOfId = view.getInt("rightOf");
                params.addRule(RelativeLayout.RIGHT_OF, rightOfId);
            }
            if(view.has("leftOf")) {
                int leftOfId = view.getInt("leftOf");
                params.addRule(RelativeLayout.LEFT_OF, leftOfId);
            }
            newView.setLayoutParams(params);
        } else if (viewGroup instanceof LinearLayout) {
            // создаем LayoutParams
            int width = view.optInt("width") == -2 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                    ViewGroup.LayoutParams.MATCH_PARENT;
            int height = view.optInt("height") == -2 ? ViewGroup.LayoutParams.WRAP_CONTENT :
                    ViewGroup.LayoutParams.MATCH_PARENT;

            // Every LinearLayout child gets weight 2.0, so children with equal weights share the
            // leftover space equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    width, height, 2.0f);
            // "layout_gravity" is a raw Gravity flag value; an absent key gives 0, meaning no
            // gravity.
            int layout_gravity = view.optInt("layout_gravity");
            params.gravity = layout_gravity;
            newView.setLayoutParams(params);
        }
    }

}
