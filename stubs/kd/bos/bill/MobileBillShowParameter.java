/*
 * Stand-in for the platform's show parameter of a mobile bill form.
 */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class MobileBillShowParameter extends FormShowParameter {
}
