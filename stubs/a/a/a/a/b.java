// Stand-in for the hint-bubble library, under the names the app calls: b is the bubble,
// b_2 its builder and c the listener of a tap on it. The bubble shows the title and message
// beside the target view; a tap calls the listener and closes it.
package a.a.a.a;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class b extends TextView {

    b(Context context) {
        super(context);
    }

    public abstract static class c {

        public abstract void a(b sneakerView, int position);
    }

    public static class b_2 {

        private final Context context;
        private View target;
        private String title;
        private String message;
        private int color;
        private c listener;

        public b_2(Context context) {
            this.context = context;
        }

        public b_2 a(View target) {
            this.target = target;
            return this;
        }

        public b_2 a(String title) {
            this.title = title;
            return this;
        }

        public b_2 b(String message) {
            this.message = message;
            return this;
        }

        public b_2 a(int color) {
            this.color = color;
            return this;
        }

        public b_2 a(c listener) {
            this.listener = listener;
            return this;
        }

        public void b() {
            final b bubble = new b(context);
            bubble.setText(title + "\n" + message);
            bubble.setTextColor(Color.WHITE);
            bubble.setBackgroundColor(context.getResources().getColor(color));
            bubble.setPadding(24, 16, 24, 16);

            final PopupWindow popupWindow = new PopupWindow(bubble, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.a(bubble, 0);
                    popupWindow.dismiss();
                }
            });
            popupWindow.showAsDropDown(target);
        }
    }
}
