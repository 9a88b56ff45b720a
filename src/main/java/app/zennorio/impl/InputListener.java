package app.zennorio.impl;

/**
 * Receiver of the text typed into the InputBar.
 */
public interface InputListener {
}
