/*
 * A child animation of AnimationSet: it carries the engine's id for its end notice, says which
 * kind of property it animates (one of AnimationSet's ANIM_KIND bits, or 128 for frames) and
 * whether the view keeps its final value, and reports its end to the set.
 */
package com.e1c.mobile.anim;

interface ManagedAnimation {
	void setNativeId(long nativeId);

	long getNativeId();

	boolean keepsFinalValue();

	void endAnimation(AnimationSet setHost, boolean isEnded);

	int getKind();
}
