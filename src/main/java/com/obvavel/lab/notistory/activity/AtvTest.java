/*
 * Test screen whose buttons write sample data through NotificationRepository and
 * NotificationHelper. Three buttons add, delete or rewrite a keyword and then refresh the count
 * and list text. The fourth records as many fake notifications as the number typed in, then closes
 * the screen.
 */
package com.obvavel.lab.notistory.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obvavel.lab.notistory.R;
import com.obvavel.lab.notistory.database.NotificationRepository;
import com.obvavel.lab.notistory.database.model.KeywordItem;
import com.obvavel.lab.notistory.database.model.NotiItem;
import com.obvavel.lab.notistory.util.NotificationHelper;

import java.util.List;
import java.util.Locale;

public class AtvTest extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = AtvTest.class.getSimpleName();

    /**
     * Holds the typed notification count; it is read only when the make-notification button is
     * pressed.
     */
    private EditText countInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.atv_test);

        Button button01 = findViewById(R.id.btn01);
        Button button02 = findViewById(R.id.btn02);
        Button button03 = findViewById(R.id.btn03);

        countInput = findViewById(R.id.et_noti_count);
        Button btnMakeNoti = findViewById(R.id.btn_make_noti);

        button01.setOnClickListener(this);
        button02.setOnClickListener(this);
        button03.setOnClickListener(this);
        btnMakeNoti.setOnClickListener(this);
    }

    private void addTestNotis() {
        String countInputValue = countInput.getText().toString();
        int count;
        // Text that is not an integer leaves the screen open and records nothing. A zero or
        // negative number skips the loop but still reaches finish().
        try {
            count = Integer.parseInt(countInputValue);
        } catch (NumberFormatException e) {
            // An empty count makes no notifications.
            return;
        }

        for(int i = 0; i < count; i++){
            NotiItem item = new NotiItem();
            item.setPackageName("com.kakao.talk");
            item.setAppName("카카오톡");
            item.setTitle("TEST");
            item.setChatName("tester");
            item.setText("TEST");
            item.setDate(System.currentTimeMillis());
            item.setRead(false);
            item.setFavorite(false);

            // Each iteration records one item and shows a toast with its zero-based index, so a
            // count of 3 records three items and shows 0, 1 and 2.
            NotificationHelper.recordNotification(this, item);
            Toast.makeText(this, "addNotiItem count : " + i, Toast.LENGTH_SHORT).show();
        }

        // Closes the test screen after the loop; onClick returns right after this method, so
        // refreshCounts is not run for this button.
        finish();
    }

    private void addTestKeyword() {
        KeywordItem keywordItem = new KeywordItem();
        keywordItem.setDate(System.currentTimeMillis());

        List<KeywordItem> list = NotificationRepository.getOrCreateInstance(this).getKeywords();
        // A null keyword list counts as zero, so the first keyword is numbered 0.
        int keywordSize = list == null ? 0 : list.size();
        // %3d right-aligns the size in three characters with Locale.US digits: a size of 5 gives
        // "test   5" and a size of 123 gives "test 123".
        String keyword = "test " + String.format(Locale.US, "%3d", keywordSize);
        keywordItem.setKeyword(keyword);
        NotificationRepository.getOrCreateInstance(this).saveKeyword(keywordItem);
    }

    private void deleteFirstKeyword() {
        List<KeywordItem> list = NotificationRepository.getOrCreateInstance(this).getKeywords();
        int keywordSize = list == null ? 0 : list.size();
        // Removes the element at index 0 of getKeywords, whichever keyword that order puts first;
        // a null or empty list deletes nothing.
        if (keywordSize > 0) {
            NotificationRepository.getOrCreateInstance(this).deleteKeyword(list.get(0));
        }
    }

    @SuppressLint("SetTextI18n")
    private void refreshCounts() {
        List<KeywordItem> list = NotificationRepository.getOrCreateInstance(this).getKeywords();
        int count = list == null ? 0 : list.size();
        TextView countTextView = findViewById(R.id.count);
        TextView text = findViewById(R.id.text);
        countTextView.setText("count : " + count);
        // When the list is null the count shows 0, but the text view keeps whatever it showed
        // before.
        if (list != null) {
            text.setText(list.toString());
        }
    }

    private void updateLatestKeyword() {
        List<KeywordItem> list = NotificationRepository.getOrCreateInstance(this).getKeywordsOrderedBy("date");
        int keywordSize = list == null ? 0 : list.size();
        if (keywordSize > 0) {
            // Takes the first element of the "date"-ordered list, stamps it with the current time
            // and renames it from its id, e.g. id 7 becomes "update   7".
            KeywordItem keywordItem = list.get(0);
            keywordItem.setDate(System.currentTimeMillis());
            String keyword = "update " + String.format(Locale.US, "%3d", keywordItem.getId());
            keywordItem.setKeyword(keyword);
            NotificationRepository.getOrCreateInstance(this).updateKeyword(keywordItem);
        }
    }

    @Override
    public void onClick(View v) {
        // The three keyword buttons break to refreshCounts after the switch; the notification
        // button and unknown ids return before it.
        switch (v.getId()){
            case R.id.btn01:
                addTestKeyword();
                break;
            case R.id.btn02:
                deleteFirstKeyword();
                break;
            case R.id.btn03:
                updateLatestKeyword();
                break;
            case R.id.btn_make_noti:
                addTestNotis();
                return;
            default:
                return;
        }

        refreshCounts();
    }
}
