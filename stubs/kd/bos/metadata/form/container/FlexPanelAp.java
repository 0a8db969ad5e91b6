/*
 * Stand-in for the platform's flex panel layout metadata: a flex box container.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    public FlexPanelAp() {
        super(Container.class);
    }

    public void setDirection(String direction) {
        setProperty("direction", direction);
    }

    public void setWrap(boolean wrap) {
        setProperty("wrap", wrap);
    }

    public void setGrow(int grow) {
        setProperty("grow", grow);
    }

    public void setShrink(int shrink) {
        setProperty("shrink", shrink);
    }

    public void setAlignItems(String alignItems) {
        setProperty("alignItems", alignItems);
    }

    public void setJustifyContent(String justifyContent) {
        setProperty("justifyContent", justifyContent);
    }

    public void setBackColor(String backColor) {
        setProperty("backColor", backColor);
    }

    public void setLazyLoad(boolean lazyLoad) {
        setProperty("lazyLoad", lazyLoad);
    }
}
