/*
 * Projectile sprite that flies in a straight line and hides itself once it leaves the play field.
 * A hidden bullet keeps its view and can be fired again with set.
 */
package ru.galrazo.za_in_army;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class bullet {
    public ImageView iv;
    private float dx, dy;
    private int speed = 5;
    private boolean isNull = true;
    public bullet(Context c) {
        iv = new ImageView(c);
        iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        Drawable b = c.getResources().getDrawable(R.drawable.bullet);
        iv.setImageDrawable(b);
    }
    public void set(float x, float y, float dx, float dy, float angle) {
        Log.d("ArmyLogs", x + " " + y + " " + dx + " " + dy + "  " + angle);
        iv.setRotation(angle);
        this.dx = dx;
        this.dy = dy;
        iv.setX(x);
        iv.setY(y);
        setNull(false);
    }//set
    public void setNull(boolean n) {
        isNull = n;
        iv.setVisibility(isNull ? View.INVISIBLE : View.VISIBLE);
    }//setNull
    /**
     * Each call moves the view against the direction (dx, dy), scaled by speed. For example, dx
     * 0.6 and dy 0.8 move it 3 px left and 4 px up. The bounds test hides it only once it lies
     * fully outside fieldRect.
     */
    public void updatePos(Rect fieldRect) {
        if (!isNull) {
            float x = iv.getX();
            float y = iv.getY();
            x -= dx * speed;
            y -= dy * speed;
            iv.setX(x);
            iv.setY(y);
            // Hide the bullet once it has left the field
            if ((x > fieldRect.right) || (x < fieldRect.left - iv.getWidth()) || (y > fieldRect.bottom) || (y < fieldRect.top - iv.getHeight()))
                setNull(true);
        }
    }//updatePos
    public boolean isNull() {return isNull;}
}
