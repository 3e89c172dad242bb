/*
 * Holds an HTTP result (status code, body text and success flag) that toJsonObject parses. It also
 * serves as a view-animation listener, where body holds a view, code holds a visibility value and
 * success marks a cancel.
 */
package app.api;

import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.json.JSONObject;

public final class ApiResponse implements ViewPropertyAnimatorListener {
    public int code;
    public final Object body;
    public boolean success;

    public ApiResponse(int code, String body, boolean success) {
        this.code = code;
        this.body = body;
        this.success = success;
    }

    public ApiResponse(FloatingActionButton button) {
        this.success = false;
        this.code = 0;
        this.body = button;
    }

    /**
     * code keeps its default of zero here, which is the value passed to setVisibility when the
     * animation ends.
     */
    public ApiResponse(ActionBarContextView contextView) {
        this.body = contextView;
        this.success = false;
    }

    @Override
    public void onAnimationEnd(View view) {
        // A cancelled animation leaves the view as it is; otherwise the view takes the visibility
        // stored in code.
        if (success) return;
        View contextView = (View) body;
        contextView.setVisibility(code);
    }

    @Override
    public void onAnimationCancel(View view) {
        success = true;
    }

    @Override
    public void onAnimationStart(View view) {
        ((View) body).setVisibility(View.VISIBLE);
        success = false;
    }

    public JSONObject toJsonObject() {
        try {
            // Returns null when body is not a string or is not valid JSON, so callers must check
            // for null.
            return new JSONObject((String) body);
        } catch (Exception e) {
            return null;
        }
    }
}
