/*
 * Host stand-in (SDK): a tab container: its pages (fixed ones from the metadata, and pages opened
 * into it), the current page and its listeners.
 */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabCloseListener;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<Control> items = new ArrayList<>();
    private String currentTab;
    private final List<TabSelectListener> selectListeners = new ArrayList<>();
    private final List<TabCloseListener> closeListeners = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addPage(String pageKey) {
        Control page = new Control();
        page.setKey(pageKey);
        page.setView(view);
        items.add(page);
        if (currentTab == null) {
            currentTab = pageKey;
        }
    }

    public void removePage(String pageKey) {
        items.removeIf(c -> c.getKey().equals(pageKey));
    }

    public String getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(String currentTab) {
        this.currentTab = currentTab;
    }

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        show("active tab " + tabKey);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        selectListeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return selectListeners;
    }

    public void addTabCloseListener(TabCloseListener listener) {
        closeListeners.add(listener);
    }

    public List<TabCloseListener> getTabCloseListeners() {
        return closeListeners;
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        selectListeners.clear();
        closeListeners.clear();
    }
}
