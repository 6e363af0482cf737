/*
 * Shows a two-button screen that returns OK or cancelled to the activity that opened it. show
 * starts it for a result under the caller's request code, and each handler sets the result code
 * and then closes the screen.
 */
package ru.ralrovik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import ru.ralrovik.app.annotation.AnnotationItemMapper;
import ru.ralrovik.app.annotation.MapOnClick;

public class DialogActivity extends Activity {

    public static void show(Activity parent,int requestCode) {
        Intent i = new Intent(parent,DialogActivity.class);
        parent.startActivityForResult(i,requestCode);
    }

    @MapOnClick(resId = R.id.ok_button)
    private void onOk() {
        setResult(RESULT_OK);
        finish();
    }

    @MapOnClick(resId = R.id.cancel_button)
    private void onCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        // Runs after setContentView, so the buttons named by the MapOnClick resource ids are
        // already in the view tree.
        AnnotationItemMapper.findAndMapAllItems(this,this);
    }

}
