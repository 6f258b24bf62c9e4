/*
 * Lets the user open a document in an external viewer and then submit it, with a drawn or typed
 * signature when one is required. onCreate copies the launch bundle into fields and initViews
 * wires the views, loading the agreement text into the verify checkbox when needSign is set.
 * Choosing the submit menu item runs submit, which validates the input and calls signPreview; that
 * method either hands the signature data back in the result Intent or posts it, with the witness
 * fields, through APIUtil.signPreview and finishes on status 200. The flags viewedDoc and
 * drawnSignature are set by the view button and ink listeners and read during submission.
 */
package com.branodor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.branodor.Utils.APIUtil;
import com.branodor.Utils.AppUtil;
import com.branodor.Utils.AsyncHttpClientResponse;
import com.branodor.Utils.AsyncResponse;
import com.simplify.ink.InkView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SignPreviewActivity extends AppCompatActivity {
    /**
     * Keys for the Bundle that callers put under ARG_BUNDLE; onCreate reads each listed value from
     * it.
     */
    public static final String ARG_BUNDLE = "ARG_BUNDLE";
    public static final String ARG_PREVIEWTEXTURL = "ARG_PREVIEWTEXTURL";
    public static final String ARG_SIGNPREVIEWURL = "ARG_SIGNPREVIEWURL";
    public static final String ARG_DOCID = "ARG_DOCID";
    public static final String ARG_TOKEN = "ARG_TOKEN";
    public static final String ARG_FILENAME = "ARG_FILENAME";
    public static final String ARG_MIMETYPE = "ARG_MIMETYPE";
    public static final String ARG_NEEDSIGN = "ARG_NEEDSIGN";
    public static final String ARG_FROMTYPE = "ARG_FROMTYPE";
    public static final String ARG_WITFIRST = "ARG_WITFIRST";
    public static final String ARG_WITLAST = "ARG_WITLAST";
    public static final String ARG_WITEMAIL = "ARG_WITEMAIL";
    public static final String ARG_WITPHONE = "ARG_WITPHONE";



    private String token, fileName, mimeType;
    private boolean needSign;
    /**
     * Value 3 makes signPreview return the signature data to the calling activity instead of
     * posting it.
     */
    private int fromType;

    /**
     * viewedDoc becomes true once the view button is tapped, even when no viewer app is found;
     * drawnSignature follows the ink view, true after any stroke and false after a clear.
     */
    private boolean viewedDoc, drawnSignature;
    private String previewTextUrl;
    private String signPreviewUrl;
    /**
     * Read with Bundle.getInt, so it is 0 when the key is absent.
     */
    private int docid;


    /**
     * Assigned when the submit item is chosen, before submit runs, so signPreview can disable it
     * during a request.
     */
    private MenuItem menuSubmit;
    private ScrollView contentView;
    private LinearLayout progressView, drawSignatureLayout, layout_needsign;
    private TextView tvClearSignature, tvSignHint;
    private Button btnViewDoc;
    private CheckBox cbVerify;

    private InkView inkView;
    private EditText etSignedName;

    private String wit_first,wit_last,wit_email,wit_phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_preview);

        Bundle bundle = getIntent().getBundleExtra(ARG_BUNDLE);
        // Without a bundle every field keeps its default: needSign false, fromType 0, and the
        // strings null.
        if (bundle != null) {
            previewTextUrl = bundle.getString(ARG_PREVIEWTEXTURL);
            signPreviewUrl = bundle.getString(ARG_SIGNPREVIEWURL);
            docid = bundle.getInt(ARG_DOCID);
            token = bundle.getString(ARG_TOKEN);
            fileName = bundle.getString(ARG_FILENAME);
            mimeType = bundle.getString(ARG_MIMETYPE);
            needSign = bundle.getBoolean(ARG_NEEDSIGN);
            fromType = bundle.getInt(ARG_FROMTYPE);
            wit_first = bundle.getString(ARG_WITFIRST);
            wit_last = bundle.getString(ARG_WITLAST);
            wit_email = bundle.getString(ARG_WITEMAIL);
            wit_phone = bundle.getString(ARG_WITPHONE);
            Log.d("wit",wit_first+"|"+wit_last);
        }

        initViews();
    }

    private void initViews() {
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tvTitle = findViewById(R.id.toolbar_title);
        tvTitle.setText("Preview & Sign");
        drawSignatureLayout = findViewById(R.id.drawSignatureLayout);
        tvSignHint = findViewById(R.id.tvSignHint);

        btnViewDoc = findViewById(R.id.btnViewDoc);
        btnViewDoc.setText(fileName);
        btnViewDoc.setOnClickListener(new CBtnViewDocListenner());

        cbVerify = findViewById(R.id.cbVerify);

        etSignedName = findViewById(R.id.etSignedName);

        contentView = findViewById(R.id.contentView);
        layout_needsign = findViewById(R.id.layout_needsign);
        progressView = findViewById(R.id.progressView);

        //handle InkView
        inkView = findViewById(R.id.inkView);
        inkView.setFlags(InkView.FLAG_INTERPOLATION | InkView.FLAG_RESPONSIVE_WIDTH);
        inkView.addListener(new InkView.InkListener() {
            @Override
            public void onInkClear() {
                // After a clear, submit again requires a new drawing or a typed name.
                drawnSignature = false;
            }

            @Override
            public void onInkDraw() {
                drawnSignature = true;
                // Keeps the enclosing ScrollView from taking over touches while the user draws.
                inkView.getParent().requestDisallowInterceptTouchEvent(true);
            }
        });
        tvClearSignature = findViewById(R.id.tvClearSignature);
        tvClearSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inkView.clear();
            }
        });

        // The agreement text is fetched only when a signature is needed; otherwise the signing
        // section is made INVISIBLE, which still keeps its space in the layout.
        if (needSign) {
            showProgress(true);
            APIUtil.getPreviewText(this, previewTextUrl, token, new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    showProgress(false);
                    AsyncHttpClientResponse res = (AsyncHttpClientResponse) output;
                    if (res.getStatusCode() == 200) {
                        // Turns escaped line breaks into HTML breaks: a body holding A, a
                        // backslash, r, a backslash, n, then B becomes A<br>B before Html.fromHtml
                        // renders it.
                        String text = new String(res.getResponseBody()).replace("\\r\\n", "<br>");
                        cbVerify.setText(Html.fromHtml(text));
                    } else if (res.getStatusCode() == 401) {
                        AppUtil.showAlertDialog(SignPreviewActivity.this, "Your session has expired.");
                    } else {
                        AppUtil.showAlertDialog(SignPreviewActivity.this, "Internal server error, try again later.");
                    }
                }
            });
        }else{
            layout_needsign.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                AppUtil.dismissKeyboard(this);
                onBackPressed();
                return true;
            case R.id.action_submit:
                // Stored so signPreview can disable the item while its request is pending.
                menuSubmit = item;
                AppUtil.dismissKeyboard(this);
                submit();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        // Without a signature requirement, only having opened the document is checked, and an
        // empty signed name is sent.
        if (!needSign) {
            if (!viewedDoc) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please review this document before submitting.");
            } else {
                signPreview("");
            }
        } else {
            String signedName = etSignedName.getText().toString().trim();

            // Checks run in this order and the first failure shows its message. A typed name must
            // be wrapped in slashes, so "/Full Name/" passes and "Full Name" fails; drawing and
            // typing together is rejected, so exactly one method reaches signPreview.
            if (!viewedDoc) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please review this document before submitting.");
            } else if (!cbVerify.isChecked()) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please indicate you have accepted the terms by sliding the checkbox.");
            } else if (!drawnSignature && signedName.equals("")) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please sign electronically before submitting.");
            } else if (!signedName.equals("") && (!signedName.startsWith("/") || !signedName.endsWith("/"))) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please enter your name in '/Your Full Name/' format.");
            } else if (drawnSignature && !signedName.equals("")) {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "Please choose one signature method.");
            } else {
                signPreview(signedName);
            }
        }
    }

    /**
     * remark carries the drawn signature as Base64 PNG only when a signature is needed and one was
     * drawn; otherwise it stays empty, and submit passes an empty signedName when the drawing is
     * used.
     */
    private void signPreview(String signedName) {
        String remark = "";
        if (needSign) {
            if (drawnSignature) {
                //convert drawn signature into base64 string
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                Bitmap bitmap = inkView.getBitmap();
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // Base64.DEFAULT inserts line breaks into long output.
                remark = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
            }
        }

        // Local time with a numeric zone offset, such as +0100, at the end.
        String signedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(new Date());
        // The Wi-Fi connection's address comes as a packed int; formatIpAddress renders it in
        // dotted form.
        String ipAddress = Formatter.formatIpAddress(((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).getConnectionInfo().getIpAddress());

        // The values go back in the result Intent as a serializable HashMap under "params", and
        // nothing is sent from here.
        if (fromType == 3) {
            HashMap<String, String> params = new HashMap<>();
            params.put("docid", docid + "");
            params.put("signedIP", ipAddress);
            params.put("signedName", signedName);
            params.put("remark", remark);
            params.put("signedDate", signedDate);

            Intent data = new Intent();
            data.putExtra("params", params);
            setResult(Activity.RESULT_OK, data);
            finish();
        } else {
            // Disabled so a second tap cannot start a duplicate request; both failure branches
            // enable it again.
            menuSubmit.setEnabled(false);
            showProgress(true);
            APIUtil.signPreview(this, signPreviewUrl, token, docid, ipAddress, signedName, remark, signedDate, wit_first,wit_last,wit_email,wit_phone, new AsyncResponse() {
                @Override
                public void processFinish(Object output) {
                    showProgress(false);
                    AsyncHttpClientResponse res = (AsyncHttpClientResponse) output;
                    if (res.getStatusCode() == 200) {
                        // Success returns RESULT_OK with no data Intent.
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (res.getStatusCode() == 401) {
                        AppUtil.showAlertDialog(SignPreviewActivity.this, "Your session has expired.");
                        menuSubmit.setEnabled(true);
                    } else {
                        AppUtil.showAlertDialog(SignPreviewActivity.this, "Internal server error, try again later.");
                        menuSubmit.setEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Cross-fades the progress and content views: both are made visible, their alpha animates in
     * opposite directions, and when each animation ends the hidden one becomes GONE. Before
     * HONEYCOMB_MR2 the visibility simply switches.
     */
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Made visible before the fade so a fade-in can be seen; the end listener hides it
            // again when show is false.
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            contentView.setVisibility(View.VISIBLE);
            contentView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    contentView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            contentView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Marks the document as viewed and offers every other app that can display the file in a
     * chooser.
     */
    class CBtnViewDocListenner implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            viewedDoc = true;

            // The document is expected at the root of external storage under fileName.
            File file = new File(Environment.getExternalStorageDirectory(), fileName);
            Intent openDocIntent = new Intent(Intent.ACTION_VIEW);
            openDocIntent.setDataAndType(Uri.fromFile(file), mimeType);

            // Apps are found with a file URI intent; each match then gets its own intent aimed at
            // its package.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(openDocIntent, 0);
            String currentApp = getApplicationContext().getPackageName();

            ArrayList<Intent> intentList = new ArrayList<>();
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                // The app's own activities are left out of the choice.
                if (!currentApp.equals(packageName)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // From Android N a FileProvider content URI is used, because file URIs handed
                    // to other apps throw there; the authority is the package name plus
                    // ".fileprovider".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".fileprovider", file);
                    } else {
                        uri = Uri.fromFile(file);
                    }
                    intent.setDataAndType(uri, mimeType);
                    // Grants the chosen viewer read access to the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setPackage(packageName);

                    intentList.add(intent);
                }
            }
            if (intentList.size() > 0) {
                // The first intent becomes the chooser's main target and the rest are added as
                // initial intents, so with three viewers one is the target and two are extras.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "Open file with");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                startActivity(chooserIntent);
            } else {
                AppUtil.showAlertDialog(SignPreviewActivity.this, "No Application available to view this file");
            }
        }
    }
}
