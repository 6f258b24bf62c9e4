/*
 * Receives a file opened with or shared to the app, copies it into the app's private files
 * directory under its display name, and records that name and the copied File in GlobalData. After
 * the copy attempt, whether it worked or not, the activity finishes and brings ApplyJobByEmail or
 * MainActivity to the front based on the running task list. If the intent yields no URI or the
 * query returns no cursor, nothing is copied and the activity stays open.
 */
package com.branodor;

import android.app.ActivityManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.branodor.GlobalData.GlobalData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class ResumeReader extends AppCompatActivity {

    private TextView tv_resume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_reader);
        tv_resume = findViewById(R.id.tv_resume);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        tv_resume.setText("send test---" + "type:" + type);

        Uri returnUri = null;
        // A viewed file arrives as the intent data and a shared file arrives in the EXTRA_STREAM
        // extra; any other action leaves returnUri null.
        if (action.equals(Intent.ACTION_VIEW)) {
            returnUri =  intent.getData();
        }
        else if (action.equals(Intent.ACTION_SEND)) {
            returnUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (returnUri != null) {
            Cursor c = getContentResolver().query(returnUri, null, null, null, null);
            if (c != null) {
                try {
                    int nameIndex = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    c.moveToFirst();
                    String fileName = c.getString(nameIndex);
                    File filesDir = getApplicationContext().getFilesDir();
                    String attName = filesDir.getPath() + "/" + fileName;
                    // A display name such as "../x" resolves to a path beside filesDir rather than
                    // inside it, so the check throws and nothing is copied or stored.
                    if (!new File(attName).getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    InputStream inputStream = getContentResolver().openInputStream(returnUri);
                    // Only a written copy is stored in GlobalData; when no stream opens, nothing is.
                    if (inputStream == null) {
                        Log.e("GMAIL ATTACHMENT", "Mail attachment failed to resolve");
                    } else {
                        File copiedFile = new File(attName);
                        // Both streams close even when a read or write throws.
                        try (inputStream; OutputStream output = new FileOutputStream(copiedFile)) {
                            int read = 0;
                            byte[] bytes = new byte[1024];

                            // Copies in 1024-byte chunks; read returns -1 at end of stream, which
                            // ends the loop.
                            while ((read = inputStream.read(bytes)) > 0) {
                                output.write(bytes, 0, read);
                            }
                        }
                        // Set only after the try-with-resources has closed both streams, so
                        // GlobalData points at a fully written file.
                        GlobalData.getInstance().setResumeName(fileName);
                        GlobalData.getInstance().setResumeFile(copiedFile);
                    }
                } catch (Exception ex) {
                    System.out.print(ex.toString());
                } finally {
                    // Runs on success and after any caught exception, so the cursor is closed and
                    // navigation happens whether or not the copy worked.
                    c.close();
                    finish();
                    ActivityManager mngr = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                    // With fewer than two running tasks there is no next task to look at, so
                    // MainActivity is brought forward.
                    List<ActivityManager.RunningTaskInfo> taskList = mngr.getRunningTasks(10);
                    if (taskList.size() > 1) {
                        Log.e("jobdiva", taskList.get(1).topActivity.getClassName() + "---" + ApplyJobByEmail.class.getName());
                    }
                    // ApplyJobByEmail is brought back only when the first listed task holds
                    // exactly one activity and the next task's top activity is ApplyJobByEmail;
                    // request code 1110 identifies that launch.
                    if (taskList.size() > 1 && taskList.get(0).numActivities == 1 &&
                            taskList.get(1).topActivity.getClassName().equals(ApplyJobByEmail.class.getName())) {
                        Log.i("Jobdiva", "This is Last activity in the stack");
                        Intent mainIntent = new Intent(this, ApplyJobByEmail.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(mainIntent, 1110);
                    } else {
                        Intent mainIntent = new Intent(this, MainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(mainIntent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
