/*
 * Stand-in for the platform's image control: it keeps the url set on it.
 */
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
