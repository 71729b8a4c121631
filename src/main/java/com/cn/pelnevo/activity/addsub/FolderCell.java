/*
 * Shows one book category in a grid as its thumbnail and name. The constructor inflates the cell
 * layout into the cell itself and keeps the text and image views. bind records the category and
 * hands its thumbnail URL to the shared Universal Image Loader instance with the options below.
 * Until bind is first called, getBookCategory returns null.
 */
package com.cn.pelnevo.activity.addsub;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelnevo.domainbean_model.book_categories.BookCategory;

import com.cn.pelnevo.activity.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 书籍网格元素定制View
 */
public class FolderCell extends LinearLayout {

    /**
     * Category most recently passed to bind, so a click handler can get back the item this cell
     * shows.
     */
    private BookCategory bookCategory;

    public BookCategory getBookCategory() {
        return bookCategory;
    }

    //UI绑定
    private TextView categorynameTextView;
    private ImageView categorynameImageView;

    /**
     * Decoded images are kept in the memory cache and decoded as RGB_565, which takes 2 bytes per
     * pixel instead of 4. If a load fails, the folder background drawable is shown instead.
     */
    DisplayImageOptions optionsOfDisplayImageOptions =
            new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .showImageOnFail(R.drawable.bg_folder_subcata)
                    .build();

    //构造器
    public FolderCell(Context context) {
        super(context);

        // With this cell as the root, the layout's children are attached to the cell and the
        // returned view is the cell itself, so the lookups below search inside it.
        View view = View.inflate(context, R.layout.cell_of_folder_gridview_layout, this);

        categorynameTextView = view.findViewById(R.id.categoryname_textView);
        categorynameImageView = view.findViewById(R.id.catagoryname_imageview);

    }

    public void bind(BookCategory bookCategory){
        this.bookCategory = bookCategory;
        // The image is loaded and set asynchronously, so the name text is set before the thumbnail
        // appears.
        ImageLoader.getInstance().displayImage(bookCategory.getThumbnailUrl(), categorynameImageView, optionsOfDisplayImageOptions);
        categorynameTextView.setText(bookCategory.getName());
    }
}
