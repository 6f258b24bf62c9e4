package com.branodor;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The larger app's screen for applying to a job by email, which ResumeReader returns to after a file
 * arrives; these files call nothing on it.
 */
public class ApplyJobByEmail extends AppCompatActivity {
}
