/*
 * Host stand-in (SDK): finds the open forms of the session by page id.
 */
package kd.bos.mvc;

import kd.bos.form.IFormView;
import standin.View;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return View.page(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return View.page(pageId);
    }
}
