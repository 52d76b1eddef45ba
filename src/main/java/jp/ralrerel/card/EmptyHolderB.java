/*
 * Declares an empty final class with no fields or methods at all.
 */
package jp.ralrerel.card;

public final class EmptyHolderB {
}
