/*
 * Resolves an asset file name to an Android resource id by exact, case-sensitive comparison. PNG
 * names are matched here, and every other name goes on to GifIds.findGifOrRawId, whose -1 means
 * that neither table knows the name. ImageLoader relies on that -1 to decide whether a high-res
 * variant exists.
 */
package jp.ralrerel.card;

class DrawableIds {
	/**
	 * A null rid throws NullPointerException at the first equals call.
	 */
	public static int findDrawable(String rid) {
		if ( rid.equals( "AndBase.png" ) ) return R.drawable.andbase;
		if ( rid.equals( "AndYBase1.png" ) ) return R.drawable.andybase1;
		if ( rid.equals( "AndYBase2.png" ) ) return R.drawable.andybase2;
		if ( rid.equals( "AndLabel2.png" ) ) return R.drawable.andlabel2;
		if ( rid.equals( "AndLabel3.png" ) ) return R.drawable.andlabel3;
		if ( rid.equals( "AndLabel4.png" ) ) return R.drawable.andlabel4;
		if ( rid.equals( "AndEnter.png" ) ) return R.drawable.andenter;
		if ( rid.equals( "AndYLabel2.png" ) ) return R.drawable.andylabel2;
		if ( rid.equals( "AndYEnter.png" ) ) return R.drawable.andyenter;
		if ( rid.equals( "AndYMini.png" ) ) return R.drawable.andymini;
		if ( rid.equals( "AndType21.png" ) ) return R.drawable.andtype21;
		if ( rid.equals( "AndType22.png" ) ) return R.drawable.andtype22;
		if ( rid.equals( "AndType23.png" ) ) return R.drawable.andtype23;
		// The -i2x names are the high-res forms that ImageLoader builds by inserting -i2x before
		// the dot, e.g. AndUp.png becomes AndUp-i2x.png.
		if ( rid.equals( "AndMGames-i2x.png" ) ) return R.drawable.andmgames_i2x;
		if ( rid.equals( "AndPlane-i2x.png" ) ) return R.drawable.andplane_i2x;
		if ( rid.equals( "AndSplash-i2x.png" ) ) return R.drawable.andsplash_i2x;
		if ( rid.equals( "AndUp-i2x.png" ) ) return R.drawable.andup_i2x;
		if ( rid.equals( "AndDown-i2x.png" ) ) return R.drawable.anddown_i2x;
		if ( rid.equals( "AndLeft-i2x.png" ) ) return R.drawable.andleft_i2x;
		if ( rid.equals( "AndRight-i2x.png" ) ) return R.drawable.andright_i2x;
		if ( rid.equals( "AndYUp-i2x.png" ) ) return R.drawable.andyup_i2x;
		if ( rid.equals( "AndYDown-i2x.png" ) ) return R.drawable.andydown_i2x;
		if ( rid.equals( "AndYLeft-i2x.png" ) ) return R.drawable.andyleft_i2x;
		if ( rid.equals( "AndYRight-i2x.png" ) ) return R.drawable.andyright_i2x;
		// Unmatched names, including every .gif and .mld name, are resolved by the second table.
		return GifIds.findGifOrRawId( rid );
	}
}
