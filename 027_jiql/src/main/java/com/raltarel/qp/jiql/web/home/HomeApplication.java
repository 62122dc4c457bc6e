/*
 * Home page entry ordered by compareTo, so a sorted collection of these lists them by view index.
 */
package com.raltarel.qp.jiql.web.home;

/**
 * An application shown on the home page. The name holds the application id, and applications
 * sort by view index, then name.
 */
public class HomeApplication implements Comparable<HomeApplication> {

    private String name;
    private String url;
    private String iconUrl;
    private int viewIndex;
    private Boolean branchApplication;

    /**
     * Returns the same value as getName, since there is no separate id field.
     */
    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }

    public Boolean getBranchApplication() {
        return branchApplication;
    }

    public void setBranchApplication(Boolean branchApplication) {
        this.branchApplication = branchApplication;
    }

    @Override
    public int compareTo(HomeApplication other) {
        // Integer.compare cannot overflow the way a subtraction could with extreme indexes. For
        // example, indexes 1 and 2 give -1, so index 1 comes first.
        int result = Integer.compare(viewIndex, other.viewIndex);
        // String.valueOf turns a null name into the text "null", so a null name sorts as that word
        // instead of throwing. With equal indexes, "Admin" sorts before "Reports".
        return result != 0 ? result : String.valueOf(name).compareTo(String.valueOf(other.name));
    }

    @Override
    public String toString() {
        return name + " (" + url + ")";
    }
}
