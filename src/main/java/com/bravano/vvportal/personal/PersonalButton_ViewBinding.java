/*
 * Binds PersonalButton's four child view fields by id from the given source view, with the icon
 * and label checked as ImageView and TextView, and fails through Utils if a view is missing.
 * unbind nulls those fields and can run only once.
 */
package com.bravano.vvportal.personal;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;

public class PersonalButton_ViewBinding implements Unbinder {
    private PersonalButton target;

    /**
     * Each lookup carries a field description, so an error for a missing or wrongly typed view
     * names the field it was meant for.
     */
    public PersonalButton_ViewBinding(PersonalButton target, View source) {
        this.target = target;

        target.iv = Utils.findRequiredViewAsType(source, R.id.iv_personal_btn, "field 'iv'", ImageView.class);
        target.tv = Utils.findRequiredViewAsType(source, R.id.tv_personal_btn, "field 'tv'", TextView.class);
        target.bl = Utils.findRequiredView(source, R.id.bl_personal_btn, "field 'bl'");
        target.redDot = Utils.findRequiredView(source, R.id.iv_personal_btn_red_dot, "field 'redDot'");
    }

    @Override
    public void unbind() {
        PersonalButton target = this.target;
        // A null target means unbind has already run, so a second call throws instead of silently
        // doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.iv = null;
        target.tv = null;
        target.bl = null;
        target.redDot = null;
    }
}
