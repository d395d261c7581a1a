/*
 * A custom privacy-consent dialog with two tappable links in its body plus confirm, cancel and
 * close controls. Builder.create sets fixed title and button texts and makes it non-cancelable;
 * onCreate then inflates the layout, picks which buttons show from those texts, wires clicks and
 * builds the linked text, and onAttachedToWindow applies the title. Button clicks report to
 * ChoiceListener and link taps to LinkListener; the texts must be set before show(), since
 * onCreate reads them once.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.jinluoxianpinpeisong.R;

public class PrivacyDialog extends AlertDialog implements View.OnClickListener {
    public Button confirmButton;
    public Button cancelButton;
    private TextView titleView;
    private TextView contentView;
    private ChoiceListener choiceListener;

    /**
     * Receives link taps, 0 for the first linked range and 1 for the second; may stay null, in
     * which case taps do nothing.
     */
    private Builder.LinkListener linkListener = null;

    private RelativeLayout closeView;
    private String titleText;
    private String confirmText;
    private String cancelText;

    public interface ChoiceListener {
        void onChoice(int index);
    }

    public PrivacyDialog(Context context) {
        this(context, R.style.MyDialog);
    }

    /**
     * @param context  上下文
     * @param themeResId 样式
     */
    public PrivacyDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.dialog_layout);
        confirmButton =  findViewById(R.id.btn1);
        cancelButton = findViewById(R.id.btn2);
        closeView = findViewById(R.id.iv_close);

        // 当确认文本为null时，不显示确认按钮
        if (null == confirmText || confirmText.isEmpty()) {
            if (null == confirmText) {
                confirmButton.setVisibility(View.GONE);
            }
        } else confirmButton.setText(confirmText);

        // 当取消文本为空、null或为“取消”时，隐藏取消按钮并显示关闭按钮
        if (null == cancelText || cancelText.isEmpty() || cancelText.equals("取消")) {
            cancelButton.setVisibility(View.GONE);
            closeView.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setText(cancelText);
            closeView.setVisibility(View.GONE);
        }

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        closeView.setOnClickListener(this);

        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tvContent);

        setupContentSpans();
    }

    private void setupContentSpans() {
        // The span offsets below index into this exact string, so any edit to the text must move
        // 69–73 and 76–80 to the new positions of the two linked phrases.
        SpannableString sp = new SpannableString("　　本应用尊重并保护所有用户的个人隐私权，为了给您提供更精准、更有个性化的服务，本应用会按照隐私政策的规定使用和披露您的个人信息，可阅读 服务协议 和 隐私政策 条款。\n　　在您使用本应用的过程中可能会收集您的手机存储、相机、设备等相关信息。未经您的允许，我们不会对外提供您的信息。");

        // Each span forwards its tap with its own index; updateDrawState only calls the default,
        // keeping the standard link styling.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (linkListener != null) {
                    linkListener.onLink( 0);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };
        ClickableSpan span2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (linkListener != null) {
                    linkListener.onLink( 1);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };
        sp.setSpan(span, 69,73, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        sp.setSpan(span2, 76,80, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // Colour spans paint the two linked ranges blue; the transparent highlight hides the tap
        // flash, and LinkMovementMethod is what lets the ClickableSpans receive taps at all.
        sp.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue)), 69, 73, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(R.color.blue)), 76, 80, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.setHighlightColor(getContext().getResources().getColor(android.R.color.transparent));
        contentView.setText(sp);
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

    }

    public void setConfirmText(String text) {
        this.confirmText = text;
    }

    public void setCancelText(String text) {
        this.cancelText = text;
    }

    public void setLinkListener(Builder.LinkListener listener) {
        this.linkListener = listener;
    }

    public void setChoiceListener(ChoiceListener listener) {
        this.choiceListener = listener;
    }

    // 设置标题
    public void setTitleText(String text) {
        this.titleText = text;
    }

    /**
     * titleView is assigned only in onCreate, which runs when the dialog is first shown, before
     * its window attaches; a null title leaves the layout's text.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (titleText != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Only btn1 reports 1; btn2 and the close icon both report 2, and the dialog is dismissed
     * whether or not a listener is set.
     */
    @Override
    public void onClick(View v) {
        if (choiceListener != null) {
            choiceListener.onChoice(v.getId() == R.id.btn1 ? 1 : 2);
        }

        dismiss();
    }

    //这个是创建弹框的建造者
    public static class Builder {
        private String confirmText;
        private String cancelText;
        private Context context;
        private String titleText;
        private ChoiceListener choiceListener;

        private LinkListener linkListener = null;

        /**
         * Set only by show(); create() returns a new dialog without storing it here.
         */
        PrivacyDialog dialog = null;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Always uses the fixed title and button texts, overwriting the builder's fields, and
         * passes the listeners set before this call; back press and outside touch cannot close the
         * result.
         */
        public PrivacyDialog create() {
            PrivacyDialog dialog = new PrivacyDialog(context);
            titleText = "用户隐私协议";
            confirmText = "同意协议";
            cancelText = "拒绝协议并退出";
            // 设置对话框标题
            dialog.setTitleText(titleText);
            // 设置按钮文本
            dialog.setConfirmText(confirmText);
            dialog.setCancelText(cancelText);
            // 设置对话框不可取消
            dialog.setCancelable(false);
            dialog.setChoiceListener(choiceListener);
            dialog.setLinkListener(linkListener);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
        // 0为第一个连接，1为第二个
        public void setLinkListener(LinkListener listener) {
            this.linkListener = listener;
        }

        public Builder setChoiceListener(ChoiceListener listener) {
            this.choiceListener = listener;
            return this;
        }

        /**
         * Builds a new dialog on each call and keeps the latest in dialog.
         */
        public PrivacyDialog show() {
            dialog = create();
            dialog.show();
            return dialog;
        }

        public interface LinkListener {
            void onLink(int index);
        }
    }
}
