/*
 * Four activation outcomes: stable use, transient use, deactivated and error.
 */
package util;

public enum ActivationStatus {
	StableUse,
	TransientUse,
	DeActive,
	Error;
}
