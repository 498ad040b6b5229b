/*
 * Shows a home list of programmed messages and picks one of four row layouts for each item from
 * its object type. getItemViewType maps "screen", "course" and "share" to their holders and sends
 * anything else to the click holder. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder tests the same strings again to cast the holder and fill it. Title, subtitle,
 * lock icon and background are set on every bind, so a recycled row keeps nothing from its last
 * item. A tap only passes the row position to the listener given to setHomeProgrammedListener,
 * which is read at the moment of the tap.
 */
package com.zenmerel.gthx.main.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.CourseItem;
import com.zenmerel.gthx.models.HomeDTO;
import com.zenmerel.gthx.network.VolleySingleton;
import com.zenmerel.gthx.views.CustomTextView;

public class HomeProgrammedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;

  private ImageLoader imageLoader;

  /**
   * Source of all rows. Its items array must be non-null, and every item's object must be
   * non-null, because both getItemViewType and onBindViewHolder read object.type.
   */
  private HomeDTO.Messages programmedMessages;

  /**
   * Null until setHomeProgrammedListener is called. Each click handler checks it at tap time, so
   * taps made before a listener is set are dropped.
   */
  private HomeProgrammedListener homeProgrammedListener;

  public HomeProgrammedAdapter(Context context, HomeDTO.Messages programmedMessages) {
    this.context = context;

    this.programmedMessages = programmedMessages;

    this.imageLoader = VolleySingleton.getInstance(context).getImageLoader();
  }

  @Override
  public int getItemCount() {
    return programmedMessages.items.length;
  }

  @Override
  public int getItemViewType(int position) {
    // The literal is compared first, so a null type does not throw and falls through to the click
    // holder. For example, "course" gives 2, while "quiz" or null gives 1.
    CourseItem courseItem = programmedMessages.items[position];
    if ("screen".equals(courseItem.object.type)) {
      return ProgrammedScreenViewHolder.VIEW_TYPE;
    } else if ("course".equals(courseItem.object.type)) {
      return ProgrammedCourseViewHolder.VIEW_TYPE;
    } else if ("share".equals(courseItem.object.type)) {
      return ProgrammedShareViewHolder.VIEW_TYPE;
    }

    return ProgrammedClickViewHolder.VIEW_TYPE;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;

    // viewType only ever comes from getItemViewType, so the default case is a fallback that
    // matches its catch-all click type.
    switch (viewType) {
      case ProgrammedScreenViewHolder.VIEW_TYPE:
        viewHolder = new ProgrammedScreenViewHolder(LayoutInflater.from(context).inflate(R.layout.home_programmed_screen_view_holder, parent, false));
        break;
      case ProgrammedClickViewHolder.VIEW_TYPE:
        viewHolder = new ProgrammedClickViewHolder(LayoutInflater.from(context).inflate(R.layout.home_programmed_click_view_holder, parent, false));
        break;
      case ProgrammedCourseViewHolder.VIEW_TYPE:
        viewHolder = new ProgrammedCourseViewHolder(LayoutInflater.from(context).inflate(R.layout.home_programmed_course_view_holder, parent, false));
        break;
      case ProgrammedShareViewHolder.VIEW_TYPE:
        // Share rows reuse the layout that HomeShareAdapter inflates, which holds the imageView
        // this holder looks up.
        viewHolder = new ProgrammedShareViewHolder(LayoutInflater.from(context).inflate(R.layout.home_share_view_holder, parent, false));
        break;
      default:
        viewHolder = new ProgrammedClickViewHolder(LayoutInflater.from(context).inflate(R.layout.home_programmed_click_view_holder, parent, false));
        break;
    }

    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
    // These branches mirror getItemViewType string for string. If a type changes in one method but
    // not the other, the cast below gets a holder of the wrong class and throws
    // ClassCastException.
    CourseItem courseItem = programmedMessages.items[position];

    if ("screen".equals(courseItem.object.type)) {
      ProgrammedScreenViewHolder programmedScreenViewHolder = (ProgrammedScreenViewHolder) holder;

      if (courseItem.title != null) {
        programmedScreenViewHolder.titleTextView.setText(courseItem.title);
        // Visibility is set back to VISIBLE because a recycled holder may have been hidden by an
        // earlier item that had no title.
        programmedScreenViewHolder.titleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedScreenViewHolder.titleTextView.setVisibility(View.GONE);
      }

      if (courseItem.subtitle != null) {
        programmedScreenViewHolder.subTitleTextView.setText(courseItem.subtitle);
        programmedScreenViewHolder.subTitleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedScreenViewHolder.subTitleTextView.setVisibility(View.GONE);
      }

      // Glide loads each bind's background into the same ImageView, replacing whatever was loaded
      // for the item the holder showed before.
      Glide.with(context).load(courseItem.backgroundImageUrl).into(programmedScreenViewHolder.imageView);

      // position is captured at bind time, so the listener gets the index that was current then,
      // which indexes programmedMessages.items.
      programmedScreenViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (homeProgrammedListener != null) {
            homeProgrammedListener.itemOnClick(position);
          }
        }
      });
    } else if ("course".equals(courseItem.object.type)) {
      ProgrammedCourseViewHolder programmedCourseViewHolder = (ProgrammedCourseViewHolder) holder;

      if (courseItem.title != null) {
        programmedCourseViewHolder.titleTextView.setText(courseItem.title);
        programmedCourseViewHolder.titleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedCourseViewHolder.titleTextView.setVisibility(View.GONE);
      }

      if (courseItem.subtitle != null) {
        programmedCourseViewHolder.subTitleTextView.setText(courseItem.subtitle);
        programmedCourseViewHolder.subTitleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedCourseViewHolder.subTitleTextView.setVisibility(View.GONE);
      }

      // Subscription state is read on every bind, so the lock icon only changes for rows that are
      // bound again after the state changes.
      if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
        programmedCourseViewHolder.lockImageView.setVisibility(View.GONE);
      } else {
        programmedCourseViewHolder.lockImageView.setVisibility(View.VISIBLE);
      }

      Glide.with(context).load(courseItem.backgroundImageUrl).into(programmedCourseViewHolder.imageView);

      // Course rows listen on the whole root layout, while the other types listen only on their
      // image.
      programmedCourseViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (homeProgrammedListener != null) {
            homeProgrammedListener.itemOnClick(position);
          }
        }
      });
    } else if ("share".equals(courseItem.object.type)) {
      // Share rows hold only an image, so no text or lock is set for them.
      ProgrammedShareViewHolder programmedShareViewHolder = (ProgrammedShareViewHolder) holder;

      Glide.with(context).load(courseItem.backgroundImageUrl).into(programmedShareViewHolder.imageView);

      programmedShareViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (homeProgrammedListener != null) {
            homeProgrammedListener.itemOnClick(position);
          }
        }
      });
    } else {
      // Reached for every type not matched above, including null, which matches the click holder
      // chosen by getItemViewType.
      ProgrammedClickViewHolder programmedClickViewHolder = (ProgrammedClickViewHolder) holder;

      if (courseItem.title != null) {
        programmedClickViewHolder.titleTextView.setText(courseItem.title);
        programmedClickViewHolder.titleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedClickViewHolder.titleTextView.setVisibility(View.GONE);
      }

      if (courseItem.subtitle != null) {
        programmedClickViewHolder.subTitleTextView.setText(courseItem.subtitle);
        programmedClickViewHolder.subTitleTextView.setVisibility(View.VISIBLE);
      } else {
        programmedClickViewHolder.subTitleTextView.setVisibility(View.GONE);
      }

      // A null displayText shows the layout's own text, so a recycled row drops the last item's.
      if (courseItem.displayText != null) {
        programmedClickViewHolder.displayTextView.setText(courseItem.displayText);
      } else {
        programmedClickViewHolder.displayTextView.setText(R.string.home_programmed_open);
      }

      if (ProfileManager.INSTANCE.isTrialOrSubscribed()) {
        programmedClickViewHolder.lockImageView.setVisibility(View.GONE);
      } else {
        programmedClickViewHolder.lockImageView.setVisibility(View.VISIBLE);
      }

      Glide.with(context).load(courseItem.backgroundImageUrl).into(programmedClickViewHolder.imageView);

      programmedClickViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (homeProgrammedListener != null) {
            homeProgrammedListener.itemOnClick(position);
          }
        }
      });
    }
  }

  /**
   * Can be called before or after rows are bound, because the handlers read the field when tapped.
   */
  public void setHomeProgrammedListener(HomeProgrammedListener homeProgrammedListener) {
    this.homeProgrammedListener = homeProgrammedListener;
  }

  protected class ProgrammedScreenViewHolder extends RecyclerView.ViewHolder {
    /**
     * Each holder's VIEW_TYPE is a compile-time constant so it can label a case in
     * onCreateViewHolder. The four values 0 to 3 must stay distinct, or two layouts would share
     * one type.
     */
    public static final int VIEW_TYPE = 0;

    public CustomTextView titleTextView;
    public CustomTextView subTitleTextView;

    public ImageView imageView;

    public ProgrammedScreenViewHolder(View itemView) {
      super(itemView);

      this.titleTextView = itemView.findViewById(R.id.titleTextView);
      this.subTitleTextView = itemView.findViewById(R.id.subTitleTextView);

      this.imageView = itemView.findViewById(R.id.imageView);
    }
  }

  protected class ProgrammedClickViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 1;

    public CustomTextView titleTextView;
    public CustomTextView subTitleTextView;
    public CustomTextView displayTextView;

    public ImageView imageView;
    public ImageView lockImageView;

    public ProgrammedClickViewHolder(View itemView) {
      super(itemView);

      this.titleTextView = itemView.findViewById(R.id.titleTextView);
      this.subTitleTextView = itemView.findViewById(R.id.subTitleTextView);

      this.imageView = itemView.findViewById(R.id.imageView);
      this.lockImageView = itemView.findViewById(R.id.lockImageView);
      this.displayTextView = itemView.findViewById(R.id.displayTextView);
    }
  }

  protected class ProgrammedCourseViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 2;

    /**
     * Click target for the whole course row.
     */
    public LinearLayout rootLayout;

    public CustomTextView titleTextView;
    public CustomTextView subTitleTextView;

    public ImageView imageView;
    public ImageView lockImageView;

    public ProgrammedCourseViewHolder(View itemView) {
      super(itemView);

      this.rootLayout = itemView.findViewById(R.id.rootLayout);

      this.titleTextView = itemView.findViewById(R.id.titleTextView);
      this.subTitleTextView = itemView.findViewById(R.id.subTitleTextView);

      this.imageView = itemView.findViewById(R.id.imageView);
      this.lockImageView = itemView.findViewById(R.id.lockImageView);
    }
  }

  protected class ProgrammedShareViewHolder extends RecyclerView.ViewHolder {
    public static final int VIEW_TYPE = 3;

    public ImageView imageView;

    public ProgrammedShareViewHolder(View itemView) {
      super(itemView);

      this.imageView = itemView.findViewById(R.id.imageView);
    }
  }

  /**
   * Receives the adapter position of the tapped row, which is an index into the messages' items
   * array.
   */
  public interface HomeProgrammedListener {
    void itemOnClick(int position);
  }
}
