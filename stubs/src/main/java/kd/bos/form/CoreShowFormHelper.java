/*
 * Host stand-in (SDK): makes the show parameter of a picker list.
 */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return ShowFormHelper.createShowListForm(formId, isMultiSelect);
    }
}
