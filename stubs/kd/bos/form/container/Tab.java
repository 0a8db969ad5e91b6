/*
 * Stand-in for the platform's tab control: a container of tab pages, one of them the current page.
 */
package kd.bos.form.container;

public class Tab extends Container {

    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The page last activated; before any, the first page. */
    public String getCurrentTab() {
        return currentTab != null || getItems().isEmpty() ? currentTab : getItems().get(0);
    }
}
