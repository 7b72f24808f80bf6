/*
 * One-method callback taking an Arg and returning a Ret.
 */
package org.norretro.liclipsetext.shared_core.callbacks;

public interface ICallback<Ret, Arg> {

    Ret call(Arg arg);
}
