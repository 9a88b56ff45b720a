/*
 * An empty interface with no methods, so implementing it adds nothing.
 */
package app.zennorio.impl;

public interface OnDeleteKeyListener {
}
