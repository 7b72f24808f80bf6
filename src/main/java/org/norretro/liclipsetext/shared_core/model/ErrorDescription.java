package org.norretro.liclipsetext.shared_core.model;

/**
 * Tells model listeners that the errors of an editor were collected again.
 */
public class ErrorDescription {
}
