/*
 * Holds one shared static object for code to synchronize on.
 */
package jp.ralrerel.card;

class LockHolder {

	static Object lock = new Object();
}
