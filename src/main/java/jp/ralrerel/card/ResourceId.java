/*
 * Holds one resource id, which is -1 when createResourceId finds no match.
 */
package jp.ralrerel.card;

class ResourceId {
	int resourceId;

	public int getResourceId() {
		return resourceId;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void reset() {
	}
}
