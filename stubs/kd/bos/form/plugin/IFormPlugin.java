/*
 * Stand-in for the platform's form plug-in contract: the host hands a plug-in to the services it
 * calls, which pass it on to confirm callbacks.
 */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
