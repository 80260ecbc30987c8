/*
 * Abstract AlertDialog base: subclasses look up their views in initViews, then attach handlers in
 * bindListeners.
 */
package com.fendador.mobiledisplaycalibration.dialogs;

import android.app.AlertDialog;
import android.content.Context;

abstract public class BaseDialog extends AlertDialog {

    protected BaseDialog(Context context) {
        super(context);
    }

    abstract protected  void initViews();

    abstract protected void bindListeners();
}
