/*
 * Shows a two-button AlertDialog and blocks the calling thread until a button is pressed, then
 * returns the choice as a boolean. show and showWithButtons build the dialog, post one message to
 * a fresh HandlerThread whose DialogHandler calls builder.show on that thread's looper, then poll
 * the volatile result every 200 ms until a click handler sets it. The builder and result fields
 * are shared between the caller and that handler thread, so one call has to finish before another
 * starts.
 */
package app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class ConfirmDialogHelper {
    private Context context;

    private AlertDialog.Builder builder;

    /**
     * Stays -1 while waiting; a click sets 0 or 1. It is volatile so the polling thread sees the
     * write made on the dialog's thread.
     */
    private volatile int result = -1;

    private String title = "";

    private String message = "";

    private int state = 0;

    public ConfirmDialogHelper(Context context) {
        this.context = context;
    }

    public ConfirmDialogHelper setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialogHelper setTitle(String title) {
        this.title = title;
        return this;
    }

    // 阻塞当前线程，直到用户点击了某个按钮
    private void waitForChoice() {
       // An interruption is printed and the loop goes on, so only a click ends the wait.
       while (result == -1) {
           try {
               Thread.sleep(200);
           } catch (InterruptedException e) {
               e.printStackTrace();
           }
       }
    }

    /**
     * Returns true only for the button labelled ok, which is registered as the negative button;
     * the cancel-labelled positive button gives false.
     */
    public boolean show() {
        result = -1;
        builder = new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        result = 0;
                    }
                })

                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        result = 1;
                    }
                });

        // The dialog is shown from a separate thread with its own looper so the caller can sleep
        // in waitForChoice; quitSafely stops that looper once the choice is known.
        HandlerThread thread = new HandlerThread("");
        thread.start();
        DialogHandler handler = new DialogHandler(thread.getLooper());
        Message msg = handler.obtainMessage();
        msg.sendToTarget();

        waitForChoice();
        thread.quitSafely();

        return result == 1;
    }


    /**
     * The button labelled with negative returns true and the one labelled with positive returns
     * false.
     */
    public boolean showWithButtons(String negative, String positive) {
        result = -1;
        builder = new AlertDialog.Builder(context).setCancelable(false).setTitle(title).setMessage(message)
            .setPositiveButton(positive, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    result = 0;
                }
            })

            .setNegativeButton(negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    result = 1;
                }
            });

        HandlerThread thread = new HandlerThread("");
        thread.start();
        DialogHandler handler = new DialogHandler(thread.getLooper());
        Message msg = handler.obtainMessage();
        msg.sendToTarget();

        waitForChoice();
        thread.quitSafely();

        return result == 1;
    }
    /**
     * Runs on the HandlerThread's looper; any message it receives shows the current builder.
     */
    class DialogHandler extends Handler{
        public DialogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            builder.show();
        }
    }
}
