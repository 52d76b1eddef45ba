/*
 * Completes the name-to-id lookup that DrawableIds begins: GIF names map to R.drawable ids, .mld
 * names map to R.raw ids, and any other name yields -1. Every name is distinct, so the order of
 * the checks changes only how many string comparisons a lookup costs, not its result.
 */
package jp.ralrerel.card;

class GifIds {
	/**
	 * Reached from DrawableIds.findDrawable once the PNG names have failed to match. Matching is
	 * exact, so a name that differs in case or extension returns -1.
	 */
	public static int findGifOrRawId(String rid) {
		// Names with no -i2x entry below, such as Ai.gif, make ImageLoader fall back to this base
		// id and report highRes as false.
		if ( rid.equals( "Ai.gif" ) ) return R.drawable.ai;
		if ( rid.equals( "Base_1.gif" ) ) return R.drawable.base_1;
		if ( rid.equals( "Base_2.gif" ) ) return R.drawable.base_2;
		if ( rid.equals( "Batsu.gif" ) ) return R.drawable.batsu;
		if ( rid.equals( "Combo.gif" ) ) return R.drawable.combo;
		if ( rid.equals( "Congra.gif" ) ) return R.drawable.congra;
		if ( rid.equals( "DlC.gif" ) ) return R.drawable.dlc;
		if ( rid.equals( "Finger.gif" ) ) return R.drawable.finger;
		if ( rid.equals( "Icon48.gif" ) ) return R.drawable.icon48;
		if ( rid.equals( "Left.gif" ) ) return R.drawable.left;
		// These ids come from R.raw, not R.drawable, yet they share the same int return, so the
		// value alone does not tell a caller which kind it got.
		if ( rid.equals( "Main1.mld" ) ) return R.raw.main1;
		if ( rid.equals( "Main2.mld" ) ) return R.raw.main2;
		if ( rid.equals( "Main3.mld" ) ) return R.raw.main3;
		if ( rid.equals( "Main4.mld" ) ) return R.raw.main4;
		if ( rid.equals( "Main5.mld" ) ) return R.raw.main5;
		if ( rid.equals( "Main6.mld" ) ) return R.raw.main6;
		if ( rid.equals( "Main7.mld" ) ) return R.raw.main7;
		if ( rid.equals( "Main8.mld" ) ) return R.raw.main8;
		if ( rid.equals( "Main9.mld" ) ) return R.raw.main9;
		if ( rid.equals( "Maru.gif" ) ) return R.drawable.maru;
		if ( rid.equals( "MenuArrow.gif" ) ) return R.drawable.menuarrow;
		if ( rid.equals( "Move.gif" ) ) return R.drawable.move;
		if ( rid.equals( "NewC.gif" ) ) return R.drawable.newc;
		if ( rid.equals( "RightArrow.gif" ) ) return R.drawable.rightarrow;
		if ( rid.equals( "Score.gif" ) ) return R.drawable.score;
		if ( rid.equals( "Time.gif" ) ) return R.drawable.time;
		if ( rid.equals( "Title.gif" ) ) return R.drawable.title;
		// Each Tramp name has an -i2x twin further down, so ImageLoader.loadImage resolves it
		// through the twin and marks the image as highRes.
		if ( rid.equals( "TrampFrameCN.gif" ) ) return R.drawable.trampframecn;
		if ( rid.equals( "TrampFrameLG.gif" ) ) return R.drawable.trampframelg;
		if ( rid.equals( "TrampFrameMN.gif" ) ) return R.drawable.trampframemn;
		if ( rid.equals( "TrampFrameNM.gif" ) ) return R.drawable.trampframenm;
		if ( rid.equals( "TrampFramePT.gif" ) ) return R.drawable.trampframept;
		if ( rid.equals( "TrampFrameSM.gif" ) ) return R.drawable.trampframesm;
		if ( rid.equals( "TrampFrameSP.gif" ) ) return R.drawable.trampframesp;
		if ( rid.equals( "TrampFrameTN.gif" ) ) return R.drawable.trampframetn;
		if ( rid.equals( "TrampMarkD.gif" ) ) return R.drawable.trampmarkd;
		if ( rid.equals( "TrampMarkLG.gif" ) ) return R.drawable.trampmarklg;
		if ( rid.equals( "TrampMarkNM.gif" ) ) return R.drawable.trampmarknm;
		if ( rid.equals( "TrampMarkTN.gif" ) ) return R.drawable.trampmarktn;
		if ( rid.equals( "TrampNumberD.gif" ) ) return R.drawable.trampnumberd;
		if ( rid.equals( "TrampNumberLG.gif" ) ) return R.drawable.trampnumberlg;
		if ( rid.equals( "TrampNumberNM.gif" ) ) return R.drawable.trampnumbernm;
		if ( rid.equals( "TrampNumberRLG.gif" ) ) return R.drawable.trampnumberrlg;
		if ( rid.equals( "TrampNumberRNM.gif" ) ) return R.drawable.trampnumberrnm;
		if ( rid.equals( "TrampNumberRTN.gif" ) ) return R.drawable.trampnumberrtn;
		if ( rid.equals( "TrampNumberTN.gif" ) ) return R.drawable.trampnumbertn;
		if ( rid.equals( "You.gif" ) ) return R.drawable.you;
		// These are the high-res variants, which loadImage looks up first. For Finger.gif it
		// builds Finger-i2x.gif, finds it here, and takes that id with highRes true.
		if ( rid.equals( "Finger-i2x.gif" ) ) return R.drawable.finger_i2x;
		// Title-i2x.gif is the one name that loadImage keeps off its GIF byte-decoding path, so
		// this id goes straight to BitmapFactory.decodeResource with no palette transparency.
		if ( rid.equals( "Title-i2x.gif" ) ) return R.drawable.title_i2x;
		if ( rid.equals( "TrampFrameCN-i2x.gif" ) ) return R.drawable.trampframecn_i2x;
		if ( rid.equals( "TrampFrameLG-i2x.gif" ) ) return R.drawable.trampframelg_i2x;
		if ( rid.equals( "TrampFrameMN-i2x.gif" ) ) return R.drawable.trampframemn_i2x;
		if ( rid.equals( "TrampFrameNM-i2x.gif" ) ) return R.drawable.trampframenm_i2x;
		if ( rid.equals( "TrampFramePT-i2x.gif" ) ) return R.drawable.trampframept_i2x;
		if ( rid.equals( "TrampFrameSM-i2x.gif" ) ) return R.drawable.trampframesm_i2x;
		if ( rid.equals( "TrampFrameSP-i2x.gif" ) ) return R.drawable.trampframesp_i2x;
		if ( rid.equals( "TrampFrameTN-i2x.gif" ) ) return R.drawable.trampframetn_i2x;
		if ( rid.equals( "TrampMarkD-i2x.gif" ) ) return R.drawable.trampmarkd_i2x;
		if ( rid.equals( "TrampMarkLG-i2x.gif" ) ) return R.drawable.trampmarklg_i2x;
		if ( rid.equals( "TrampMarkNM-i2x.gif" ) ) return R.drawable.trampmarknm_i2x;
		if ( rid.equals( "TrampMarkTN-i2x.gif" ) ) return R.drawable.trampmarktn_i2x;
		if ( rid.equals( "TrampNumberD-i2x.gif" ) ) return R.drawable.trampnumberd_i2x;
		if ( rid.equals( "TrampNumberLG-i2x.gif" ) ) return R.drawable.trampnumberlg_i2x;
		if ( rid.equals( "TrampNumberNM-i2x.gif" ) ) return R.drawable.trampnumbernm_i2x;
		if ( rid.equals( "TrampNumberRLG-i2x.gif" ) ) return R.drawable.trampnumberrlg_i2x;
		if ( rid.equals( "TrampNumberRNM-i2x.gif" ) ) return R.drawable.trampnumberrnm_i2x;
		if ( rid.equals( "TrampNumberRTN-i2x.gif" ) ) return R.drawable.trampnumberrtn_i2x;
		if ( rid.equals( "TrampNumberTN-i2x.gif" ) ) return R.drawable.trampnumbertn_i2x;
		// -1 is the not-found value: loadImage tests for it to fall back from the -i2x name, and
		// createResourceId stores it unchanged.
		return -1;
	}
}
