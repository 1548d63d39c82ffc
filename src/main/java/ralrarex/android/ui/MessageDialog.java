package ralrarex.android.ui;

import java.util.concurrent.CountDownLatch;

import android.app.AlertDialog;

/**
 * Modal message box for the game thread: shown on the UI thread while the caller waits.
 * Type 3 asks yes or no; the other types (0 info, 2 error) have one OK button.
 */
public class MessageDialog {

    /** choose() result of OK. */
    public static final int OK = 1;
    /** choose() result of yes. */
    public static final int YES = 4;
    /** choose() result of no. */
    public static final int NO = 8;

    private final int type;
    private final String title;
    private String text = "";

    public MessageDialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Same as setText. */
    public void setMessage(String text) {
        setText(text);
    }

    /** Same as choose. */
    public int show() {
        return choose();
    }

    /** Shows the box and waits for the button: YES or NO for type 3, else OK. Not on the UI thread. */
    public int choose() {
        IApplication app = IApplication.getInstance();
        CountDownLatch done = new CountDownLatch(1);
        int[] result = { OK };
        app.runOnUiThread(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(app).setTitle(title).setMessage(text).setCancelable(false);
            if (type == 3) {
                builder.setPositiveButton("是", (d, which) -> {
                    result[0] = YES;
                    done.countDown();
                });
                builder.setNegativeButton("否", (d, which) -> {
                    result[0] = NO;
                    done.countDown();
                });
            } else {
                builder.setPositiveButton("OK", (d, which) -> done.countDown());
            }
            builder.show();
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result[0];
    }
}
