/*
 * Runs every property animation of a view through one Android AnimationSet attached to that view.
 * The @Keep static create*, addAnimation and remove* methods build ManagedAnimation children, set
 * their timing and interpolator, and attach them. The set*2 setters write a view property
 * directly, unless an animation of that kind is running; then they store the value in a field, and
 * the matching apply* method writes it once that animation is removed. The flags field holds one
 * bit per running kind plus cached answers for willChangeTransformationMatrix and
 * willChangeBounds. When managedMode is set, alpha, rotation and scale are held by long-lived
 * animators instead of View properties, and cancel keeps those animators while it ends all the
 * others.
 */
package com.e1c.mobile.anim;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.annotation.Keep;

import com.e1c.mobile.IView;
import com.e1c.mobile.UIView;
import com.e1c.mobile.Utils;

import java.util.List;

public class AnimationSet extends android.view.animation.AnimationSet implements Animation.AnimationListener {

	/**
	 * Easing curve read from a fixed table of 21 samples spaced 1/20 apart. Inputs at or above 1
	 * return the last sample and negative inputs return the first.
	 */
	public static class CurveInterpolator implements Interpolator {
		
		/**
		 * Entry i is the output at input i/20. The table rises from 0 to 1, so the last entry is
		 * the final value.
		 */
		static float[] curve = new float[] { 0.0f, 0.0329f, 0.0947f, 0.1854f, 0.2952f, 0.4084f, 0.5132f, 0.6047f, 0.6824f, 0.7478f, 0.8023f, 0.8477f, 0.8852f, 0.9159f, 0.9407f, 0.9604f, 0.9756f, 0.9867f, 0.9943f, 0.9986f, 1.0f };

		@Override
		public float getInterpolation(float input) {
			if (input >= 1.0f)
				return curve[20];
			if (input < 0.0f)
				return curve[0];
			// linear interpolation between the two nearest table points
			input *= 20.0f;
			// Example: input 0.525 scales to 10.5, giving index 10 and fraction 0.5, so the result
			// lies halfway between curve[10] and curve[11]. Inputs of 1 or more returned earlier,
			// so index is at most 19 and index + 1 stays in range.
			int index = (int) (float) Math.floor(input);
			input -= index;
			return (1.0f-input) * curve[index] + input * curve[index + 1];
		}
		
	}

	/**
	 * When set, alpha, rotation and scale are never written to View properties. They are kept in
	 * alphaAnimator, rotationAnimator and scaleAnimator, which stay in the set.
	 */
	static boolean managedMode = UIView.isPreLollipop;

	/**
	 * Each kind is a separate bit so the low byte of flags can record several running kinds at
	 * once. ManagedAnimation.getKind returns one of these bits.
	 */
	static final byte ANIM_KIND_ALPHA = 0x1;
	static final byte ANIM_KIND_BACKGROUND_COLOR = 0x2;
	static final byte ANIM_KIND_BORDER_COLOR = 0x4;
	static final byte ANIM_KIND_BOUNDS = 0x8;
	static final byte ANIM_KIND_POSITION = 0x10;
	static final byte ANIM_KIND_ROTATE = 0x20;
	static final byte ANIM_KIND_SCALE = 0x40;

	/**
	 * Shared interpolator instances that addAnimation picks by interpolatorId, so no new objects
	 * are made per animation.
	 */
	static LinearInterpolator linearInterpolator = new LinearInterpolator();
	static AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
	static AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
	static DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	static CurveInterpolator curveInterpolator = new CurveInterpolator();
	
	/**
	 * Shared scratch objects filled by IView.getBounds and getPosition; the values are copied out
	 * right away.
	 */
	static RectF tempBounds = new RectF();
	static PointF tempPosition = new PointF();
	
	IView view;

	// low byte: kinds of running animations (0x80 is the frame kind); 0x2000/0x200 mark the cached
	// matrix/bounds results (0x400/0x1000) as stale
	int flags;

	/**
	 * Target values saved by the set*2 setters, and in addAnimation, while that kind is animating.
	 * The apply* methods write them back to the view after the animation is removed.
	 */
	float alpha;
	float rotation;
	float scaleX;
	float scaleY;
	float boundsLeft;
	float boundsTop;
	float boundsRight;
	float boundsBottom;
	float positionX;
	float positionY;
	int backgroundColor;
	int borderColor;
	
	/**
	 * Long-lived animators used only in managedMode to hold a non-identity value. They are null
	 * whenever the value is the identity.
	 */
	AlphaAnimator alphaAnimator;
	RotationAnimation rotationAnimator;
	ScaleAnimation scaleAnimator;
	FrameAnimation bitmapAnimator;
	
	public AnimationSet(IView view) {
		// Passing false lets each child keep the interpolator set on it in addAnimation instead of
		// sharing one.
		super(false);
		this.view = view;
	}
	
	/**
	 * Entry point that configures a child built by one of the create* methods and adds it to the
	 * view's set. nativeId is kept on the child and is handed back when the child ends or is
	 * removed.
	 */
	@Keep
	public static void addAnimation (IView view, android.view.animation.Animation animation, long duration, long startOffset, int fillCount, boolean fillAfter, int interpolatorId, long nativeId) {
		android.view.animation.Animation anim = ((View)view).getAnimation();
		AnimationSet animationSet;
		// True when the view already carries one of these sets, which is then reused.
		boolean newAnimationSet = (anim instanceof AnimationSet);
		((ManagedAnimation)animation).setNativeId(nativeId);
		animation.setDuration(duration);
		animation.setStartOffset(startOffset);
		// A negative fillCount repeats forever; for example, -1 becomes Animation.INFINITE.
		// Otherwise it is the number of extra repeats.
		animation.setRepeatCount(fillCount < 0 ? Animation.INFINITE : fillCount);
		animation.setRepeatMode(fillAfter ? Animation.REVERSE : Animation.RESTART);
		// Ids 0 to 3 pick a platform interpolator. Any other id picks the table curve.
		switch (interpolatorId) {
		case 0 :
			animation.setInterpolator(linearInterpolator);
			break;
		case 1 :
			animation.setInterpolator(accelerateInterpolator);
			break;
		case 2 :
			animation.setInterpolator(decelerateInterpolator);
			break;
		case 3 :
			animation.setInterpolator(accelerateDecelerateInterpolator);
			break;
		default :
			animation.setInterpolator(curveInterpolator);
			break;
		}
		animationSet = newAnimationSet ? (AnimationSet)anim : new AnimationSet(view);
		// The set listens to its own children so that onAnimationEnd can remove each child and
		// report it as finished.
		animation.setAnimationListener(animationSet);
		// A newly created set attaches itself to the view inside the instance addAnimation, which
		// also starts the child.
		animationSet.addAnimation(animation);
	}
	
	/**
	 * Returns the view's set, restarting it if it has already ended. Otherwise it installs a new
	 * set on the view and starts it, so later children run right away.
	 */
	public static AnimationSet getOrCreateSet(View view) {
		AnimationSet animationSet;
		android.view.animation.Animation animation = view.getAnimation();
		if (animation instanceof AnimationSet) {
			animationSet = (AnimationSet)animation;
			if (animation.hasEnded()) {
				animation.start();
			}
		} else {
			animationSet = new AnimationSet((IView)view);
			view.setAnimation(animationSet);
			animationSet.start();
		}
		return animationSet;
	}
	
	@SuppressLint("NewApi")
	public static void setRotation2(View view, float rotation) {
		if (managedMode) {
			AnimationSet set = getOrCreateSet(view);
			// Zero rotation needs no holder, so the persistent animator is dropped.
			if (rotation == 0.0f) {
				if (set.rotationAnimator != null) {
					// It is removed from the set only when findAnimation returns it, meaning no
					// other RotationAnimation comes before it in the list.
					if (set.findAnimation(ANIM_KIND_ROTATE, RotationAnimation.class) == set.rotationAnimator) {
						set.removeAnimation(set.rotationAnimator);
					}
					set.rotationAnimator = null;
				}
			} else {
				if (set.rotationAnimator == null) {
					set.rotationAnimator = new RotationAnimation((IView)view, rotation);
				} else {
					set.rotationAnimator.startTo(rotation);
				}
				// If a rotate animation is running, applyRotation is skipped. Applying would add
				// rotationAnimator, and addAnimation would then replace the running animation.
				if ((set.flags & ANIM_KIND_ROTATE) == 0) {
					set.applyRotation();
				}
			}
		} else {
			// Outside managedMode, the value is stored while a rotation runs;
			// removeRotateAnimation applies it later through applyRotation.
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null || (set.flags & ANIM_KIND_ROTATE) == 0) {
				view.setRotation(rotation);
			} else {
				set.rotation = rotation;
			}
		}
	}

	@SuppressLint("NewApi")
	@Keep
	public static android.view.animation.Animation createRotateAnimation(boolean isCurrentValue, float start, float end, View view) {
		android.view.animation.Animation animation;
		if (isCurrentValue) {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null) {
				if (!managedMode) {
					start = view.getRotation();
				}
			} else {
				RotationAnimation rotation = (RotationAnimation)set.findAnimation(ANIM_KIND_ROTATE, RotationAnimation.class);
				if (rotation == null) {
					rotation = set.rotationAnimator;
				}
				if (rotation != null) {
					start = rotation.currentAngle;
				} else if (!managedMode) {
					start = view.getRotation();
				}
			}
		}
		animation = new RotationAnimation((IView)view, start, end);
		return animation;
	}

	@Keep
	public static long removeRotateAnimation(IView iView) {
		RotationAnimation rotation;
		AnimationSet set = (AnimationSet)iView.getAnimation();
		if (set == null) {
			return 0L;
		}
		rotation = (RotationAnimation)set.findAnimation(ANIM_KIND_ROTATE, RotationAnimation.class);
		if (rotation == set.rotationAnimator) {
			return 0L;
		}
		set.removeAnimation(rotation);
		set.applyRotation();
		return rotation.getNativeId();
	}
	
	@SuppressLint("NewApi")
	public static void setAlpha2(View view, float alpha) {
		if (managedMode) {
			AnimationSet set = getOrCreateSet(view);
			if (alpha == 1.0f) {
				if (set.alphaAnimator != null) {
					if (set.findAnimation(ANIM_KIND_ALPHA, AlphaAnimator.class) == set.alphaAnimator) {
						set.removeAnimation(set.alphaAnimator);
					}
					set.alphaAnimator = null;
				}
			} else {
				if (set.alphaAnimator == null) {
					set.alphaAnimator = new AlphaAnimator(alpha);
				} else {
					set.alphaAnimator.restartFrom(alpha);
				}
				if ((set.flags & ANIM_KIND_ALPHA) == 0) {
					set.applyAlpha();
				}
			}
		} else {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null || (set.flags & ANIM_KIND_ALPHA) == 0) {
				int count;
				// on API 24-25 give the parent a hardware layer when one of its children reaches past the screen edge
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1
						&& alpha < 1.0f) {
					ViewGroup parent = (ViewGroup)view.getParent();
					if (parent != null && parent.getLayerType() == View.LAYER_TYPE_NONE) {
						count = parent.getChildCount();
						int[] loc = new int[2];
						int screenWidth = Utils.getScreenSize().x;
						for (int i = count - 1; i >= 0; --i) {
							View child = parent.getChildAt(i);
							child.getLocationOnScreen(loc);
							// Example: with a screen width of 1080, a child at x = 1000 that is
							// 100 wide ends at 1100 ≥ 1080. This makes the parent use a hardware
							// layer, and the scan stops there.
							if (loc[0] < 0 || loc[0] + child.getWidth() >= screenWidth) {
								parent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
								break;
							}
						}
					}
				}
				view.setAlpha(alpha);
			} else {
				set.alpha = alpha;
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Keep
	public static android.view.animation.Animation createAlphaAnimation(boolean isCurrentValue, float start, float end, View view) {
		android.view.animation.Animation animation;
		if (isCurrentValue) {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null) {
				if (!managedMode) {
					start = view.getAlpha();
				}
			} else {
				AlphaAnimator alpha = (AlphaAnimator)set.findAnimation(ANIM_KIND_ALPHA, AlphaAnimator.class);
				if (alpha == null) {
					alpha = set.alphaAnimator;
				}
				if (alpha != null) {
					start = alpha.currentAlpha;
				} else if (!managedMode) {
					start = view.getAlpha();
				}
			}
		}
		animation = new AlphaAnimator(start, end);
		return animation;
	}
	
	@Keep
	public static long removeAlphaAnimation(IView iView) {
		AlphaAnimator alpha;
		AnimationSet set = (AnimationSet)iView.getAnimation();
		if (set == null) {
			return 0L;
		}
		alpha = (AlphaAnimator)set.findAnimation(ANIM_KIND_ALPHA, AlphaAnimator.class);
		if (alpha == set.alphaAnimator) {
			return 0L;
		}
		set.removeAnimation(alpha);
		set.applyAlpha();
		return alpha.getNativeId();
	}
	
	/**
	 * Position has no persistent animator in either mode. While a position animation runs, the
	 * target is only stored, for applyPosition to write after removal.
	 */
	public static void setPosition2(View view, float x, float y) {
		IView iView = (IView)view;
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet == null || (animationSet.flags & ANIM_KIND_POSITION) == 0) {
			iView.setPosition(x, y);
		} else {
			android.view.animation.Animation mBounds = animationSet.findAnimation(ANIM_KIND_POSITION, PositionAnimation.class);
			// A start offset of zero causes the view to be set to the animation's current position
			// right away.
			if (mBounds.getStartOffset() == 0L) {
				iView.setPosition(((PositionAnimation)mBounds).currentX, ((PositionAnimation)mBounds).currentY);
			}
			animationSet.positionX = x;
			animationSet.positionY = y;
		}
	}
	
	@Keep
	public static android.view.animation.Animation createPositionAnimation(boolean isCurrentValue, float startX, float endX, float startY, float endY, IView view) {
		PositionAnimation position;
		float sx, sy;
		if (isCurrentValue) {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set != null && (position = (PositionAnimation)set.findAnimation(ANIM_KIND_POSITION, PositionAnimation.class)) != null) {
				sx = position.currentX;
				sy = position.currentY;
			} else {
				view.getPosition(tempPosition);
				sx = tempPosition.x;
				sy = tempPosition.y;
			}
		} else {
			sx = startX;
			sy = startY;
		}
		return new PositionAnimation(sx, endX, sy, endY, view);
	}
	
	@Keep
	public static long removePositionAnimation(IView view) {
		AnimationSet set = (AnimationSet)view.getAnimation();
		if (set == null) {
			return 0L;
		}
		PositionAnimation animation = (PositionAnimation)set.findAnimation(ANIM_KIND_POSITION, PositionAnimation.class);
		if (animation == null) {
			return 0L;
		}
		set.removeAnimation(animation);
		set.applyPosition();
		return animation.getNativeId();
	}
	
	@SuppressLint("NewApi")
	public static void setScale(View view, float scaleX, float scaleY) {
		if (managedMode) {
			AnimationSet set = getOrCreateSet(view);
			if (scaleX == 1.0f && scaleY == 1.0f) {
				if (set.scaleAnimator != null) {
					if (set.findAnimation(ANIM_KIND_SCALE, ScaleAnimation.class) == set.scaleAnimator) {
						set.removeAnimation(set.scaleAnimator);
					}
					set.scaleAnimator = null;
				}
			} else {
				if (set.scaleAnimator == null) {
					set.scaleAnimator = new ScaleAnimation((IView)view, scaleX, scaleY);
				} else {
					set.scaleAnimator.startTo(scaleX, scaleY);
				}
				if ((set.flags & ANIM_KIND_SCALE) == 0) {
					set.applyScale();
				}
			}
		} else {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null || (set.flags & ANIM_KIND_SCALE) == 0) {
				view.setScaleX(scaleX);
				view.setScaleY(scaleY);
			} else {
				set.scaleX = scaleX;
				set.scaleY = scaleY;
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Keep
	public static android.view.animation.Animation createScaleAnimation(boolean isCurrentValue, float startX, float endX, float startY, float endY, View view) {
		android.view.animation.Animation animation;
		float sx = startX, sy = startY;
		if (isCurrentValue) {
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set == null) {
				if (!managedMode) {
					sx = view.getScaleX();
					sy = view.getScaleY();
				}
			} else {
				ScaleAnimation scale = (ScaleAnimation)set.findAnimation(ANIM_KIND_SCALE, ScaleAnimation.class);
				if (scale == null) {
					scale = set.scaleAnimator;
				}
				if (scale != null) {
					sx = scale.currentX;
					sy = scale.currentY;
				} else if (!managedMode) {
					sx = view.getScaleX();
					sy = view.getScaleY();
				}
			}
		}
		animation = new ScaleAnimation((IView)view, sx, endX, sy, endY);
		return animation;
	}
	
	@Keep
	public static long removeScaleAnimation(IView iView) {
		AnimationSet set = (AnimationSet)iView.getAnimation();
		if (set == null) {
			return 0L;
		}
		ScaleAnimation animation = (ScaleAnimation)set.findAnimation(ANIM_KIND_SCALE, ScaleAnimation.class);
		if (animation == set.scaleAnimator) {
			return 0L;
		}
		set.removeAnimation(animation);
		set.applyScale();
		return animation.getNativeId();
	}
	
	/**
	 * Same pattern as setPosition2: direct write when idle, otherwise store the target and
	 * possibly set the view to the animation's current color.
	 */
	public static void setBackgroundColor2(View view, int backgroundColor) {
		IView iView = (IView)view;
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet == null || (animationSet.flags & ANIM_KIND_BACKGROUND_COLOR) == 0) {
			iView.setBackgroundColor(backgroundColor);
		} else {
			android.view.animation.Animation mBounds = animationSet.findAnimation(ANIM_KIND_BACKGROUND_COLOR, BackgroundColorAnimation.class);
			if (mBounds.getStartOffset() == 0L) {
				iView.setBackgroundColor(((BackgroundColorAnimation)mBounds).currentColor);
			}
			animationSet.backgroundColor = backgroundColor;
		}
	}
	
	@Keep
	public static android.view.animation.Animation createBackgroundColorAnimation(boolean isCurrentValue, int start, int end, IView view) {
		int sc;
		if (isCurrentValue) {
			BackgroundColorAnimation color;
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set != null && (color = (BackgroundColorAnimation)set.findAnimation(ANIM_KIND_BACKGROUND_COLOR, BackgroundColorAnimation.class)) != null) {
				sc = color.currentColor;
			} else {
				sc = view.getBackgroundColor();
			}
		} else {
			sc = start;
		}
		return new BackgroundColorAnimation(sc, end, view);
	}
	
	@Keep
	public static long removeBackgroundColorAnimation(IView view) {
		BackgroundColorAnimation backgroundColor;
		AnimationSet set = (AnimationSet)view.getAnimation();
		if (set == null || (backgroundColor = (BackgroundColorAnimation)set.findAnimation(ANIM_KIND_BACKGROUND_COLOR, BackgroundColorAnimation.class)) == null) {
			return 0L;
		}
		set.removeAnimation(backgroundColor);
		set.applyBackgroundColor();
		return backgroundColor.getNativeId();
	}
	
	/**
	 * Same pattern as setBackgroundColor2, for the border color.
	 */
	public static void setBorderColor2(View view, int borderColor) {
		IView iView = (IView)view;
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet == null || (animationSet.flags & ANIM_KIND_BORDER_COLOR) == 0) {
			iView.setBorderColor(borderColor);
		} else {
			android.view.animation.Animation mBounds = animationSet.findAnimation(ANIM_KIND_BORDER_COLOR, BorderColorAnimation.class);
			if (mBounds.getStartOffset() == 0L) {
				iView.setBorderColor(((BorderColorAnimation)mBounds).currentColor);
			}
			animationSet.borderColor = borderColor;
		}
	}
	
	@Keep
	public static android.view.animation.Animation createBorderColorAnimation(boolean isCurrentValue, int start, int end, IView view) {
		int sc;
		if (isCurrentValue) {
			BorderColorAnimation color;
			AnimationSet set = (AnimationSet)view.getAnimation();
			if (set != null && (color = (BorderColorAnimation)set.findAnimation(ANIM_KIND_BORDER_COLOR, BorderColorAnimation.class)) != null) {
				sc = color.currentColor;
			} else {
				sc = view.getBorderColor();
			}
		} else {
			sc = start;
		}
		return new BorderColorAnimation(sc, end, view);
	}

	@Keep
	public static long removeBorderColorAnimation(IView view) {
		BorderColorAnimation color;
		AnimationSet set = (AnimationSet)view.getAnimation();
		if (set == null || (color = (BorderColorAnimation)set.findAnimation(ANIM_KIND_BORDER_COLOR, BorderColorAnimation.class)) == null) {
			return 0L;
		}
		set.removeAnimation(color);
		set.applyBorderColor();
		return color.getNativeId();
	}
	
	/**
	 * Same pattern as setPosition2, for all four edges; the stored edges are written by
	 * applyBounds after removal.
	 */
	public static void setBounds2(View view, float left, float top, float right, float bottom) {
		IView iView = (IView)view;
		AnimationSet animationSet = (AnimationSet)view.getAnimation();
		if (animationSet == null || (animationSet.flags & ANIM_KIND_BOUNDS) == 0) {
			iView.setBounds(left, top, right, bottom);
		} else {
			android.view.animation.Animation mBounds = animationSet.findAnimation(ANIM_KIND_BOUNDS, BoundsAnimation.class);
			if (mBounds.getStartOffset() == 0L) {
				iView.setBounds(((BoundsAnimation)mBounds).left, ((BoundsAnimation)mBounds).top, ((BoundsAnimation)mBounds).right, ((BoundsAnimation)mBounds).bottom);
			}
			animationSet.boundsLeft = left;
			animationSet.boundsTop = top;
			animationSet.boundsRight = right;
			animationSet.boundsBottom = bottom;
		}
	}
	
	@Keep
	public static android.view.animation.Animation createBoundsAnimation(boolean isCurrentValue, float startLeft, float startTop, float startRight, float startBottom, float endLeft, float endTop, float endRight, float endBottom, IView view) {
		float sl, st, sr, sb;
		if (isCurrentValue) {
			AnimationSet set = (AnimationSet)view.getAnimation();
			android.view.animation.Animation bounds;
			if (set != null && (bounds = set.findAnimation(ANIM_KIND_BOUNDS, BoundsAnimation.class)) != null) {
				sl = ((BoundsAnimation)bounds).left;
				st = ((BoundsAnimation)bounds).top;
				sr = ((BoundsAnimation)bounds).right;
				sb = ((BoundsAnimation)bounds).bottom;
			} else {
				view.getBounds(tempBounds);
				sl = tempBounds.left;
				st = tempBounds.top;
				sr = tempBounds.right;
				sb = tempBounds.bottom;
			}
		} else {
			sl = startLeft;
			st = startTop;
			sr = startRight;
			sb = startBottom;
		}
		return new BoundsAnimation(sl, st, sr, sb, endLeft, endTop, endRight, endBottom, view);
	}
	
	@Keep
	public static long removeBoundsAnimation(IView view) {
		AnimationSet set = (AnimationSet)view.getAnimation();
		if (set == null) {
			return 0L;
		}
		BoundsAnimation bounds = (BoundsAnimation)set.findAnimation(ANIM_KIND_BOUNDS, BoundsAnimation.class);
		if (bounds == null) {
			return 0L;
		}
		set.removeAnimation(bounds);
		set.applyBounds();
		return bounds.getNativeId();
	}
	
	/**
	 * Non-null bitmaps install a new FrameAnimation, and addAnimation ends any earlier one of that
	 * class. Null bitmaps remove the current frame animation.
	 */
	public static void setBitmaps(UIView view, Bitmap bitmaps[], int durations[]) {
		FrameAnimation anim;
		AnimationSet set = getOrCreateSet(view);
		if (bitmaps != null) {
			set.bitmapAnimator = anim = new FrameAnimation(view, bitmaps, durations);
			set.addAnimation(anim);
		} else if ((anim = set.bitmapAnimator) != null) {
			set.removeAnimation(anim);
			set.bitmapAnimator = null;
		}
	}
	
	@Override
	public boolean getFillAfter() {
		return (flags & 0xff) != 0;
	}

	public void onAnimationStart(Animation animation) {
		
	}
	
	public void onAnimationRepeat(Animation animation) {
		
	}
	
	/**
	 * Called for each finished child because the static addAnimation made this set its listener.
	 * The child is detached first, then told it ended with its end value reached.
	 */
	public void onAnimationEnd(Animation animation) {
		removeAnimation(animation);
		((ManagedAnimation)animation).endAnimation(this, true);
	}

	@Override
	public boolean willChangeTransformationMatrix() {
		if ((flags & 0x2000) != 0) {
			flags &= ~0x2000;
			flags &= ~0x400;
			List<Animation> animations = getAnimations();
			for (int i = 0, count = animations.size(); i < count; ++i) {
				if (animations.get(i).willChangeTransformationMatrix()) {
					flags |= 0x400;
					break;
				}
			}
		}
		return (flags & 0x400) == 0x400;
	}

	@Override
	public boolean willChangeBounds() {
		if ((flags & 0x200) != 0) {
			flags &= ~0x200;
			flags &= ~0x1000;
			List<Animation> animations = getAnimations();
			for (int i = 0, count = animations.size(); i < count; ++i) {
				if (animations.get(i).willChangeBounds()) {
					flags |= 0x1000;
					break;
				}
			}
		}
		return (flags & 0x1000) == 0x1000;
	}
	
	@Override
	public void addAnimation(Animation animation) {
		if (animation == null) {
			return;
		}
		ManagedAnimation managedAnimation = (ManagedAnimation)animation;
		int kind = managedAnimation.getKind();
		// Keeps at most one child per class. The replaced child is ended with endValue false, and
		// that can call back into this set; AlphaAnimator does so through applyAlpha.
		removeAnimationOfType(kind, animation.getClass());

		// Outside managedMode, the static value is saved in the matching field and, when it is not
		// the identity, the View property is reset. This way the view shows only the animation's
		// value, and apply* restores the saved value afterwards.
		if (!managedMode) {
			if ((kind & ANIM_KIND_ALPHA) != 0) {
				float alpha = ((View)view).getAlpha();
				this.alpha = alpha;
				if (alpha != 1.0f) {
					((View)this.view).setAlpha(1.0f);
				}
			} else if ((kind & ANIM_KIND_ROTATE) != 0) {
				float rotation = ((View)view).getRotation();
				this.rotation = rotation;
				if (rotation != 0.0f) {
					((View)view).setRotation(0.0f);
				}
			} else if ((kind & ANIM_KIND_SCALE) != 0) {
				float sx = ((View)view).getScaleX();
				float sy = ((View)view).getScaleY();
				this.scaleX = sx;
				this.scaleY = sy;
				if (sx != 1.0f || sy != 1.0f) {
					((View)view).setScaleX(1.0f);
					((View)view).setScaleY(1.0f);
				}
			}
		}

		flags |= kind;
		super.addAnimation(animation);
		// Adding a child can only change a cached false to true, so the cache is marked stale only
		// when it is false and the new child would set it. For example, with 0x400 clear, adding a
		// matrix-changing child sets 0x2000.
		if ((flags & 0x400) == 0 && animation.willChangeTransformationMatrix()) {
			flags |= 0x2000;
		}
		if ((flags & 0x1000) == 0 && animation.willChangeBounds()) {
			flags |= 0x200;
		}
		if ((flags & 0x800) == 0 && managedAnimation.keepsFinalValue()) {
			flags |= 0x100;
		}
		// Attaches the set to the view if it isn't attached yet, then starts the child at once.
		if (view.getAnimation() != this) {
			((View)view).setAnimation(this);
		}
		animation.start();
	}
	
	public boolean isIdle() {
		return (flags & 0xff) == 0;
	}

	/**
	 * Removal skips the listener and endAnimation; callers that need the end report call
	 * endAnimation themselves.
	 */
	public void removeAnimation(Animation animation) {
		if (animation == null) {
			return;
		}
		// Clearing the listener means a removed child can no longer reach onAnimationEnd.
		animation.setAnimationListener(null);
		// This relies on getAnimations returning the set's own list, so the child is taken out of
		// the running set.
		getAnimations().remove(animation);
		ManagedAnimation managedAnimation = (ManagedAnimation)animation;
		flags &= ~managedAnimation.getKind();
		// Removing a child can only change a cached true to false, so the cache is marked stale
		// only when it is true and the removed child contributed to it.
		if ((flags & 0x400) == 0x400 && animation.willChangeTransformationMatrix()) {
			flags |= 0x2000;
		}
		if ((flags & 0x1000) == 0x1000 && animation.willChangeBounds()) {
			flags |= 0x200;
		}
		if ((flags & 0x800) == 0x800 && managedAnimation.keepsFinalValue()) {
			flags |= 0x100;
		}
	}
	
	@Override
	public void cancel() {
		boolean hasAlpha = false;
		boolean hasRotation = false;
		boolean hasScale = false;
		if ((flags & 0xff) != 0) {
			List<Animation> animations = getAnimations();
			// Walks backwards because removeAnimation shrinks the same list during the loop.
			for (int i = animations.size() - 1; i >= 0; --i) {
				Animation animation = animations.get(i);
				if (animation == alphaAnimator) {
					hasAlpha = true;
				} else if (animation == rotationAnimator) {
					hasRotation = true;
				} else if (animation == scaleAnimator) {
					hasScale = true;
				} else {
					removeAnimation(animation);
					((ManagedAnimation)animation).endAnimation(this, false);
				}
			}
			if (!hasAlpha) {
				addAnimation(alphaAnimator);
			}
			if (!hasRotation) {
				addAnimation(rotationAnimator);
			}
			if (!hasScale) {
				addAnimation(scaleAnimator);
			}
			// Persistent animators remain, so the set stays on the view.
			if (animations.size() != 0) {
				return;
			}
		}
		((View)view).clearAnimation();
	}
	
	/**
	 * Checks the kind bit first to skip the scan. It returns the first child whose exact class
	 * equals cl; subclasses don't match.
	 */
	public Animation findAnimation(int type, Class<? extends Animation> cl) {
		if ((flags & type) != 0) {
			for (Animation animation : getAnimations()) {
				if (cl.equals(animation.getClass())) {
					return animation;
				}
			}
		}
		return null;
	}
	
	public void removeAnimationOfType(int type, Class<? extends Animation> cl) {
		if ((flags & type) != 0) {
			for (Animation animation : getAnimations()) {
				if (cl.equals(animation.getClass())) {
					removeAnimation(animation);
					((ManagedAnimation)animation).endAnimation(this, false);
					// Stops right after the one removal, so the for-each loop never continues over
					// the list it just changed.
					break;
				}
			}
		}
	}
	
	/**
	 * In managedMode the value lives in rotationAnimator, so re-adding it restores it. Otherwise
	 * the saved field goes back to the View property.
	 */
	public void applyRotation() {
		if (managedMode) {
			addAnimation(rotationAnimator);
		} else {
			((View)view).setRotation(rotation);
		}
	}

	/**
	 * Like applyRotation: re-adds alphaAnimator in managedMode, or writes the saved alpha to the
	 * View.
	 */
	public void applyAlpha() {
		if (managedMode) {
			addAnimation(alphaAnimator);
		} else {
			((View)view).setAlpha(alpha);
		}
	}
	
	/**
	 * Position, colors and bounds have no persistent animator, so they are always written through
	 * the IView setters.
	 */
	public void applyPosition() {
		view.setPosition(positionX, positionY);
	}
	
	@SuppressLint("NewApi")
	public void applyScale() {
		if (managedMode) {
			addAnimation(scaleAnimator);
		} else {
			((View)view).setScaleX(scaleX);
			((View)view).setScaleY(scaleY);
		}
	}
	
	public void applyBackgroundColor() {
		view.setBackgroundColor(backgroundColor);
	}
	
	public void applyBorderColor() {
		view.setBorderColor(borderColor);
	}
	
	public void applyBounds() {
		view.setBounds(boundsLeft, boundsTop, boundsRight, boundsBottom);
	}
	
}
