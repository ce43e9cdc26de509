/*
 * Tells which app a form is opened in.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;

public final class AppIdHelper {
    private AppIdHelper() {
    }

    /**
     * The number of the app the view was opened in, as its show parameter carries it.
     */
    public static String getCurAppNum(IFormView view) {
        return view.getFormShowParameter().getAppId();
    }
}
