package de.garvatia.gtk.movieplayer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.LinearInterpolator;

import app.callback.Callback;

import com.porsche.de.goodtoknow.R;

import app.util.FileUtil;

import java.util.ArrayList;

public class FadeInView extends SurfaceView implements SurfaceHolder.Callback
{
  public Callback doneListener;
  public String title = "";
  public String subtitle = "";
  public StaticLayout titleLayout;
  public StaticLayout subtitleLayout;
  public float textWidth, leftMargin;
  
  public LineHolder[] lines, trailLines;
  public float titleSkew, subtitleSkew;
  
  public Point startPoint, leftPoint;
  public Point titleTopPoint, subtitleTopPoint;
  public Point rightTopPoint, rightBottomPoint;
  public Point rightPoint, endPoint;
  
  public Line startLine, titleUpLine, subtitleUpLine;
  public Line titleTopLine, subtitleTopLine;
  public Line rightUpLine, rightDownLine, endLine;
  
  public float pathLength;
  
  public ArrayList<AnimatorSet> animators = new ArrayList<AnimatorSet>();
  
  public Paint borderPaint = new Paint (Paint.ANTI_ALIAS_FLAG)
  {
    {
      setDither (true);
      setColor (getResources ().getColor (R.color.fadeInAnimBorder));
      setStrokeWidth (5f);
      setStyle (Paint.Style.STROKE);
    }
  };
  
  public Paint linePaint = new Paint (Paint.ANTI_ALIAS_FLAG)
  {
    {
      setDither (true);
      setColor (getResources ().getColor (R.color.white));
      setStrokeWidth (5f);
      setStyle (Paint.Style.STROKE);
    }
  };
  
  public TextPaint titlePaint = new TextPaint (Paint.ANTI_ALIAS_FLAG)
  {
    {
      setDither (true);
      setColor (Color.WHITE);
      setTextSize (50);
      setTypeface (FileUtil.boldTypeface);
      setAlpha (0);
    }
  };
  
  public TextPaint subtitlePaint = new TextPaint (Paint.ANTI_ALIAS_FLAG)
  {
    {
      setDither (true);
      setColor (Color.WHITE);
      setTypeface (FileUtil.regularTypeface);
      setAlpha (0);
    }
  };
  
  public Paint glowPaint = new Paint (Paint.ANTI_ALIAS_FLAG)
  {
    {
      setAlpha (200);
    }
  };
  
  //Bitmap used as the red glow effect.
  public final Bitmap glowBitmap;
  public int glowX;
  public int glowOffset;
  
  /**
   * Holds a line (start / end) and an updated (current) line.
   */
  public class LineHolder
  {
    public Line start;
    public Line current;
    
    public LineHolder (Line start, Line current)
    {
      this.start = start;
      this.current = current;
    }
  }
  
  /**
   * Holds one point.
   */
  public class Point
  {
    public float x;
    public float y;
    
    public Point (float x, float y)
    {
      this.x = x;
      this.y = y;
    }
  }
  
  /**
   * Holds a line.
   */
  public class Line
  {
    public Point from, to;
    public Path path = new Path ();
    public PathMeasure measure;
    
    public Line (Point from, Point to)
    {
      this.from = from;
      this.to = to;
      path.moveTo (from.x, from.y);
      path.lineTo (to.x, to.y);
      measure = new PathMeasure (path, false);
    }
    
    public float length ()
    {
      return measure.getLength ();
    }
  }
  
  public final float segmentDuration (float segmentLength, float totalDuration)
  {
    // Gives the share of totalDuration that this segment's length takes of pathLength. For
    // example, a 250 px segment on a 1000 px path with 1250 ms total gives 312.5 ms. pathLength
    // must be set (by surfaceCreated) and non-zero, or the result is infinite or NaN.
    return segmentLength * 100 / pathLength / 100 * (totalDuration);
  }
  
  /**
   * Index order matters: 0 is the start line, then pairs (1,2), (3,4), (5,6) that are animated
   * together, and 7 is the end line. Each current line begins collapsed to a single point so
   * nothing shows until its animator runs.
   */
  private LineHolder[] getInitialLineHolderArray ()
  {
    //Save all lines in an array to easily address them by index.
    LineHolder[] animationLineHolders = new LineHolder[]
        {new LineHolder (startLine, new Line (startPoint, startPoint)),
         new LineHolder (titleUpLine, new Line (leftPoint, leftPoint)),
         new LineHolder (subtitleUpLine, new Line (leftPoint, leftPoint)), new LineHolder (titleTopLine, new Line (titleTopPoint, titleTopPoint)),
         new LineHolder (subtitleTopLine, new Line (subtitleTopPoint,
            subtitleTopPoint)), new LineHolder (rightUpLine, new Line (rightTopPoint, rightTopPoint)),
         new LineHolder (rightDownLine, new Line (rightBottomPoint,
            rightBottomPoint)), new LineHolder (endLine, new Line (rightPoint, rightPoint))
        };
    return animationLineHolders;
  }
  
  /**
   * Animates drawing a line from its start point to its end point.
   */
  public final ValueAnimator animateLine (final LineHolder line)
  {
    return animateLineWithTrail (line, 0f);
  }
  
  /**
   * Animates drawing a line.
   * <p/>
   * If trailLength is > 0f, only a trail of that length moves along the line instead of painting the whole line.
   */
  public final ValueAnimator animateLineWithTrail (final LineHolder line, final float trailLength)
  {
    final PathMeasure measure = new PathMeasure (line.start.path, false);
    
    ValueAnimator animator;
    float[] floatArray = new float[2];
    if (trailLength == 0)
    {
      floatArray[0] = 0;
      floatArray[1] = measure.getLength ();
    }
    else
    {
      floatArray[0] = 0;
      // The range is extended by trailLength so the leading point can run past the line's end
      // while the tail catches up. At the end both points sit on line.start.to.
      floatArray[1] = measure.getLength () + trailLength;
    }
    animator = ValueAnimator.ofFloat (floatArray);
    
    animator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
        try
        {
          float pos[] = new float[2];
          float value = (float) valueAnimator.getAnimatedValue ();
          measure.getPosTan (value, pos, null);
          if (trailLength == 0)
          {
            line.current = new Line (new Point (line.current.from.x, line.current.from.y), new Point (pos[0], pos[1]));
          }
          else
          {
            float posBefore[] = new float[2];
            // At the start, value - trailLength is negative. PathMeasure clamps it to the path
            // start, so the trail grows out of the start point instead of jumping in at full
            // length.
            measure.getPosTan (value - trailLength, posBefore, null);
            line.current = new Line (new Point (posBefore[0], posBefore[1]), new Point (pos[0], pos[1]));
          }
          invalidate ();
        }
        catch (Throwable e)
        {
          e.printStackTrace ();
        }
      }
    });

       animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation){
                try {
                //set line to start [end] value
                line.current = trailLength == 0f ? line.start : new Line(line.start.to, line.start.to);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            }
        });

    return animator;
  }
  
  /**
   * Animates removing a line: its start point moves along the line up to the end point.
   */
  public final ValueAnimator animateLineDraw (final LineHolder line)
  {
    final PathMeasure measure = new PathMeasure (line.start.path, false);
    
    ValueAnimator animator = ValueAnimator.ofFloat (0f, measure.getLength ());
    
    animator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
        try
        {
          float pos[] = new float[2];
          float value = (float) valueAnimator.getAnimatedValue ();
          measure.getPosTan (value, pos, null);
          line.current = new Line (new Point (pos[0], pos[1]), new Point (line.start.to.x, line.start.to.y));
          invalidate ();
        }
        catch (Throwable e)
        {
          e.printStackTrace ();
        }
      }
    });
    
    animator.addListener (new AnimatorListenerAdapter ()
    {
      @Override
      public void onAnimationEnd (Animator animation)
      {
        try
        {
          //Collapse the line to its end point.
          line.current = new Line (new Point (line.start.to.x, line.start.to.y), new Point (line.start.to.x, line.start.to.y));
          invalidate ();
        }
        catch (Throwable e)
        {
          e.printStackTrace ();
        }
      }
    });
    
    return animator;
  }
    
  /**
   * Initialize the view
   */
  public FadeInView (Context context, AttributeSet attrs)
  {
    super (context, attrs);
    //Init and scale the red glow.
    Bitmap unscaledBitmap = BitmapFactory.decodeResource (getResources (), R.drawable.red_glow);
    // The glow is scaled to a third of its resource size. Filtering is off, so scaling uses
    // nearest-neighbour sampling.
    glowBitmap = Bitmap.createScaledBitmap (unscaledBitmap, unscaledBitmap.getWidth () / 3, unscaledBitmap.getHeight () / 3, false);
    //Place the glow outside the screen so it isn't displayed until its animation runs.
    glowX = -glowBitmap.getWidth ();
    // This matches the start value of the fade-in position animator, so the text begins 200 px to
    // the left before the fade runs.
    glowOffset = -200;
    this.getHolder ().addCallback (this);
  }
  
  /**
   * Called on draw event. We paint all of our animation stuff here.
   */
  @Override
  public void onDraw (Canvas canvas)
  {
    try
    {
      //Glow is drawn first so that it lies underneath the text.
      canvas.drawBitmap (glowBitmap, glowX, getHeight () / 2 - glowBitmap.getHeight () / 2, glowPaint);
      // The title is drawn above the vertical centre and moved right by titleSkew and glowOffset.
      // glowOffset runs from -200 to 0 on fade-in, which gives the slide-in effect.
      canvas.translate (leftMargin + titleSkew + glowOffset, getHeight () / 2 - titleLayout.getHeight ());
      titleLayout.draw (canvas);
      //Reset back to new matrix
      canvas.setMatrix (null);
      // The subtitle is shifted by only half the title skew, so it sits below the centre line and
      // slightly left of the title.
      canvas.translate ((float) (leftMargin + 0.5 * titleSkew) + glowOffset, getHeight () / 2);
      subtitleLayout.draw (canvas);
      canvas.setMatrix (null);
      //Draw start line, in / out fade lines.
      synchronized (lines)
      {
        for (int i = 0; i < lines.length; i++)
        {
          try
          {
            canvas.drawLine (lines[i].current.from.x, lines[i].current.from.y, lines[i].current.to.x, lines[i].current.to.y, borderPaint);
          } catch (Throwable e) {
            e.printStackTrace ();
          }
        }
      }
      //Draw line trails after initial line animation. (Only borders)
      if (trailLines != null)
      {
        synchronized (trailLines)
        {
          for (int i = 0; i < trailLines.length; i++)
          {
            try {
              canvas.drawLine(trailLines[i].current.from.x, trailLines[i].current.from.y, trailLines[i].current.to.x, trailLines[i].current.to.y, linePaint);

            } catch (Throwable e) {
              e.printStackTrace ();
            }
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace ();
    }

  }
  
  /**
   * Surface was created. We can calculate sizes, properly dimension the view and start the animations.
   */
  @Override
  public void surfaceCreated (SurfaceHolder holder)
  {
    try {
      int verticalHalf = getHeight () / 2;
      // The text box uses 60% of the width and is centred, leaving a 20% margin on each side.
      textWidth = (float) (getWidth () * 0.6);
      leftMargin = (float) (0.5 * (getWidth () - textWidth));
      //Skewed text needs approximately 60 pixels more, so we compensate that, or skewed text is cropped on the right.
      float skewOffset = 60;
      fitTextSize (titlePaint, title, textWidth - skewOffset);
      // The subtitle starts at 70% of the already-fitted title size and may shrink further to fit.
      subtitlePaint.setTextSize ((float) (titlePaint.getTextSize () * 0.7));
      fitTextSize (subtitlePaint, subtitle, textWidth - skewOffset);
      //Calculate starting points for lines.
      startPoint = new Point (0, verticalHalf);
      leftPoint = new Point ((int) leftMargin, verticalHalf);
      //Create text layouts for later use.
      titleLayout = new StaticLayout (title, titlePaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
      subtitleLayout = new StaticLayout (subtitle, subtitlePaint, (int) textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
      //Calculate skewings. 30 px added to the text height.
      titleSkew = (float) ((titleLayout.getHeight () + 2 * 15) * Math.tan (0.4f));
      subtitleSkew = (float) ((subtitleLayout.getHeight () + 2 * 15) * Math.tan (0.4f));
      //Calculate border points.
      titleTopPoint = new Point ((int) (leftMargin + titleSkew), verticalHalf - titleLayout.getHeight () - 30);
      subtitleTopPoint = new Point ((int) (leftMargin - subtitleSkew), verticalHalf + subtitleLayout.getHeight () + 30);
      rightTopPoint = new Point ((int) (getWidth () - leftMargin + titleSkew), verticalHalf - titleLayout.getHeight () - 30);
      rightBottomPoint = new Point ((int) (getWidth () - leftMargin - subtitleSkew), verticalHalf + subtitleLayout.getHeight () + 30);
      rightPoint = new Point ((int) (getWidth () - leftMargin), verticalHalf);
      endPoint = new Point (getWidth (), verticalHalf);
      //Create lines.
      startLine = new Line (startPoint, leftPoint);
      titleUpLine = new Line (leftPoint, titleTopPoint);
      subtitleUpLine = new Line (leftPoint, subtitleTopPoint);
      titleTopLine = new Line (titleTopPoint, rightTopPoint);
      subtitleTopLine = new Line (subtitleTopPoint, rightBottomPoint);
      rightUpLine = new Line (rightTopPoint, rightPoint);
      rightDownLine = new Line (rightBottomPoint, rightPoint);
      endLine = new Line (rightPoint, endPoint);
      //Used to calculate duration.
      Path pathLengthCalculator = new Path ();
      pathLengthCalculator.moveTo (startPoint.x, startPoint.y);
      pathLengthCalculator.lineTo (leftPoint.x, leftPoint.y);
      pathLengthCalculator.lineTo (titleTopPoint.x, titleTopPoint.y);
      pathLengthCalculator.lineTo (rightTopPoint.x, rightTopPoint.y);
      pathLengthCalculator.lineTo (rightPoint.x, rightPoint.y);
      PathMeasure pathMeasure = new PathMeasure (pathLengthCalculator, false);
      pathLength = pathMeasure.getLength ();
    } catch (Throwable e) {
      e.printStackTrace ();
    }


    //Save all lines in an array to easily address them by index.
    lines = getInitialLineHolderArray ();
    //Add all animation drawings in correct order. Animation time is calculated based on line length.
    //We need to calculate duration of each animation. Based on this, we need to add delay.
    ArrayList<Animator> l = new ArrayList<Animator> ();
    float timeInMillis;
    // Only the upper branch (start, title up, title top, right up) is in pathLength, so the pairs
    // are timed by their title-side line and the subtitle-side line simply shares that duration.
    timeInMillis = segmentDuration (lines[0].start.length (), 1250f);
    l.add (animateLine (lines[0]).setDuration ((long) timeInMillis));
    //The first line is animated alone, the following ones in pairs.
    for (int i = 1; i < lines.length - 1; i += 2)
    {
      AnimatorSet animatorSet = new AnimatorSet ();
      animatorSet.play (animateLine (lines[i])).with (animateLine (lines[i + 1]));
      timeInMillis = segmentDuration (lines[i].start.length (), 1250f);
      animatorSet.setDuration ((long) timeInMillis);
      // Each pair starts once everything before it has finished, so its delay is the sum of all
      // earlier durations. For example, with durations of 300, 200 and 400 ms, the third pair
      // waits 500 ms.
      float delay = 0;
      for (int j = 0; j < l.size (); j++)
      {
        delay += l.get (j).getDuration ();
      }
      animatorSet.setStartDelay ((long) delay);
      l.add (animatorSet);
    }
    //Display all lines one after another.
    //After drawline is done, execute callback to add trails.
    AnimatorSet firstSet = new AnimatorSet ();
    firstSet.addListener (new AnimatorListenerAdapter ()
    {
      private boolean cancelled;
      
      @Override
      public void onAnimationCancel (Animator animator)
      {
        cancelled = true;
      }
      
      @Override
      public void onAnimationEnd (Animator animator)
      {
        if (cancelled) return;
        try
        {
          // The trail uses its own holder array, so moving trails never overwrite the border lines
          // kept in lines.
          trailLines = getInitialLineHolderArray ();
          //The trail covers 25 pixels. Its duration is subtracted from each start delay.
          float time;
          float trailLength = 25f;
          float timeToShift = segmentDuration (trailLength, 1250f);
          time = segmentDuration (trailLines[0].start.length (), 1250f);
          ArrayList<Animator> l = new ArrayList<Animator> ();
          //For trail, add trail length to each line animation.
          l.add (animateLineWithTrail (trailLines[0], trailLength).setDuration ((long) time));
          for (int i = 1; i < trailLines.length - 1; i += 2)
          {
            AnimatorSet animatorSet = new AnimatorSet ();
            animatorSet.play (animateLineWithTrail (trailLines[i], trailLength)).with (animateLineWithTrail (trailLines[i + 1], trailLength));
            time = segmentDuration (trailLines[i].start.length (), 1250f);
            animatorSet.setDuration ((long) time);
            float delay = 0;
            for (int j = 0; j < l.size (); j++)
            {
              delay += l.get (j).getDuration ();
            }
            //Durations don't include the trail length. So shift time.
            animatorSet.setStartDelay ((long) (delay - timeToShift));
            l.add (animatorSet);
          }
          AnimatorSet trailSet = new AnimatorSet ();
          trailSet.addListener (new AnimatorListenerAdapter ()
          {
            @Override
            public void onAnimationEnd (Animator animator)
            {
              try
              {
                //Remove the border lines one after another.
                ArrayList<Animator> l = new ArrayList<Animator> ();
                AnimatorSet firstSet = new AnimatorSet ();
                // lines[7] has not been drawn yet. It is drawn here while the start line is
                // removed, so the border seems to flow out of the right side.
                firstSet.play (animateLineDraw (lines[0])).with (animateLineWithTrail (lines[lines.length - 1], 0));
                l.add (firstSet);
                // The removal pairs run one after another through playSequentially, so no start
                // delays are needed here.
                for (int i = 1; i < lines.length - 1; i += 2)
                {
                  AnimatorSet animatorSet = new AnimatorSet ();
                  animatorSet.play (animateLineDraw (lines[i])).with (animateLineDraw (lines[i + 1]));
                  l.add (animatorSet);
                }
                //Text fades out while the last line is removed. Afterwards the view is hidden.
                ValueAnimator lastAnim = animateLineDraw (lines[lines.length - 1]);
                lastAnim.addListener (new AnimatorListenerAdapter ()
                {
                  @Override
                  public void onAnimationStart (Animator animation)
                  {
                    try
                    {
                      // The text fade-out starts together with the last line's removal, not after
                      // it, so both finish at about the same time.
                      AnimatorSet fadeOutAnim = createFadeAnimator (false);
                      fadeOutAnim.start ();
                    } catch (Throwable e) {
                      e.printStackTrace ();
                    }
                  }
                });
                lastAnim.addListener (new AnimatorListenerAdapter ()
                {
                  @Override
                  public void onAnimationEnd (Animator dis)
                  {
                    try {
                      // The view is hidden by its alpha instead of being removed. The done
                      // callback only fires if a listener was set.
                      setAlpha (0f);
                      if (doneListener != null) doneListener.invoke();
                    } catch (Throwable e) {
                      e.printStackTrace ();
                    }
                  }
                });
                l.add (lastAnim);
                AnimatorSet animatorSet = new AnimatorSet ();
                animatorSet.playSequentially (l);
                animatorSet.start ();
              } catch (Throwable e) {
                e.printStackTrace ();
              }
            }
          });
          trailSet.playTogether (l);
          trailSet.setInterpolator (new LinearInterpolator ());
          trailSet.start ();
        } catch (Throwable e) {
          e.printStackTrace ();
        }
      }
    });
    firstSet.playTogether (l);
    firstSet.setInterpolator (new LinearInterpolator ());
    //Always wait one second with drawing.
    firstSet.setStartDelay (1000);
    //Add animator to instance unit. We need this one to cancel animation later.
    for (AnimatorSet a : animators)
    {
      a.cancel ();
    }
    animators.clear ();
    animators.add (firstSet);
    //Text item fade and slide in and out animation.
    AnimatorSet fadeInAnimatorSet = createFadeAnimator (true);
    //Again, add delay to sync with border draw.
    fadeInAnimatorSet.setStartDelay (1000);
    animators.add (fadeInAnimatorSet);
    //Glow animation. First phase of the animation - the glow moves into the view.
    //We want startvalue to be completely off / outside view. This is why we use negative startvalue and bitmap width.
    final ValueAnimator glowMoveInAnimator = ValueAnimator.ofInt (glowX, 0);
    glowMoveInAnimator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
        try
        {
          glowX = (int) valueAnimator.getAnimatedValue ();
        } catch (Throwable e) {
          e.printStackTrace ();
        }
      }
    });
    //Second phase of the animation. We are fading it out.
    ValueAnimator glowAlphaAnimator = ValueAnimator.ofInt (200, 0);
    glowAlphaAnimator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
        try
        {
          glowPaint.setAlpha ((int) valueAnimator.getAnimatedValue ());
        } catch (Throwable e) {
          e.printStackTrace ();
        }
      }
    });
    AnimatorSet glowAnimatorSet = new AnimatorSet ();
    // setDuration on the set applies the start-line duration to each phase, so the move-in and the
    // fade each take that long.
    glowAnimatorSet.playSequentially (glowMoveInAnimator, glowAlphaAnimator);
    //Initial delay is 1000. Same as for the rest of the items.
    glowAnimatorSet.setStartDelay (1000);
    //Duration is based on the length of the start line.
    glowAnimatorSet.setDuration ((long) segmentDuration (lines[0].start.length (), 1250f));
    animators.add (glowAnimatorSet);
    //Start
    for (AnimatorSet a : animators)
    {
      try
      {
        a.start ();
      } catch (Throwable e) {
        e.printStackTrace ();
      }
    }
  }
  
  public void setOnFadeInDoneListener (Callback listener)
  {
    doneListener = listener;
  }
  
  /**
   * Set title of the fade-in item.
   */
  public void setTitle (String title)
  {
    this.title = title;
  }
  
  /**
   * Set subtitle of the fade-in item.
   */
  public void setSubTitle (String subtitle)
  {
    this.subtitle = subtitle;
  }
  
  @Override
  public void surfaceChanged (SurfaceHolder holder, int format, int width, int height)
  {
  }
  
  @Override
  public void surfaceDestroyed (SurfaceHolder holder)
  {
  }
  
  /**
   * Cancels all animations and notifies the listener.
   */
  public void cancelAll ()
  {
    for (AnimatorSet a : animators)
    {
      try
      {
        a.cancel ();
      } catch (Throwable e) {
        e.printStackTrace ();
      }
    }
    // This runs even after cancelling. doneListener must be set before calling, or it throws a
    // NullPointerException.
    doneListener.invoke();
  }
  
  /**
   * Autoscale text size based on available space for text.
   */
  public final void fitTextSize (Paint paint, String text, float availableWidth)
  {
    // The size shrinks by 10% per pass until the text fits. The loop assumes the text can fit once
    // the size is small enough.
    while (paint.measureText (text) > availableWidth)
    {
      paint.setTextSize ((float) (paint.getTextSize () * 0.9));
    }
  }
  
  /**
   * Text fade and slide animator, either in or out.
   */
  public final AnimatorSet createFadeAnimator (boolean in)
  {
    ValueAnimator positionAnimator;
    ValueAnimator fadeAnimator;
    if (in)
    {
      fadeAnimator = ValueAnimator.ofInt (0, 255);
    }
    else
    {
      fadeAnimator = ValueAnimator.ofInt (255, 0);
    }
    fadeAnimator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
          try
          {
              // The layouts use titlePaint and subtitlePaint, so setting alpha on them changes the
              // text drawn in onDraw.
              titleLayout.getPaint ().setAlpha ((int) valueAnimator.getAnimatedValue ());
              subtitleLayout.getPaint ().setAlpha ((int) valueAnimator.getAnimatedValue ());
          } catch (Throwable e) {
              e.printStackTrace ();
          }
      }
    });
    //Duration is based on the length of the start line.
    fadeAnimator.setDuration ((long) segmentDuration (lines[0].start.length (), 1250f));
    if (in)
    {
      positionAnimator = ValueAnimator.ofInt (-200, 0);
    }
    else
    {
      // On fade-out the text slides right by 200 px while fading, the mirror of the fade-in slide.
      positionAnimator = ValueAnimator.ofInt (0, 200);
    }
    positionAnimator.addUpdateListener (new AnimatorUpdateListener ()
    {
      @Override
      public void onAnimationUpdate (ValueAnimator valueAnimator)
      {
          try {
              glowOffset = (int) valueAnimator.getAnimatedValue ();
          } catch (Throwable e) {
              e.printStackTrace ();
          }
      }
    });
    positionAnimator.setDuration ((long) segmentDuration (lines[0].start.length (), 1250f));
    AnimatorSet fadeInAnimatorSet = new AnimatorSet ();
    fadeInAnimatorSet.playTogether (fadeAnimator, positionAnimator);
    return fadeInAnimatorSet;
  }
}
