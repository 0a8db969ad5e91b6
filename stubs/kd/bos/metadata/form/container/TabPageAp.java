/*
 * Stand-in for the platform's tab page layout metadata: one page of a tab control.
 */
package kd.bos.metadata.form.container;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp<Container> {

    public TabPageAp() {
        super(Container.class);
    }
}
