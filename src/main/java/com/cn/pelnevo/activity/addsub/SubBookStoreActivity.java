/*
 * Hosts the book store channel for one category. The intent gives "categoryname" for the title and
 * "identifier" for the channel fragment. The saved user name and password go to both fragments as
 * bindAccount. The title bar's search button lays a BookSearchFragment over the page and slides
 * the content up; closeSearch, reached from that fragment's close callback or the back key, undoes
 * both steps. Book clicks from either fragment go to bookClickedHandler, which acts on the book's
 * state: it can show a notice, start, resume or stop a download, unzip the book, or open it in the
 * player.
 */
package com.cn.pelnevo.activity.addsub;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.book.BookFile;
import cn.pelnevo.domainbean_model.book_categories.BookCategory;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;
import cn.pelnevo.domainbean_model.login.LogonNetRespondBean;
import cn.pelnevo.global_data_cache.GlobalDataCacheForMemorySingleton;
import cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem;
import cn.pelnevo.my_domainbean_engine.domainbean_network_engine_singleton.DomainBeanNetworkEngineSingleton;

import com.cn.pelnevo.activity.BookSearchFragment;
import com.cn.pelnevo.activity.BookStoreChannelFragment;
import com.cn.pelnevo.activity.DBPlayerActivity;
import com.cn.pelnevo.activity.R;
import com.cn.pelnevo.custom_control.TitleBarForBookStore;
import com.cn.pelnevo.toolutils.DataUtils;

import java.io.File;

/**
 * 新书店页面的容器页面
 */
public class SubBookStoreActivity extends FragmentActivity {

    private static final String TAG = SubBookStoreActivity.class.getSimpleName();

    private final DomainBeanNetworkEngineSingleton.NetRequestIndex netRequestIndexForLogin = new DomainBeanNetworkEngineSingleton.NetRequestIndex();

    private BookStoreChannelFragment fragment;
    /**
     * Replaced on every search click; closeSearch removes whichever instance was added last.
     */
    private BookSearchFragment searchFragment;

    // 登录使用的账号信息对象
    private final LogonNetRespondBean bindAccount = new LogonNetRespondBean();
    /**
     * Taken from the "sourceFlag" extra, and true when the extra is absent.
     */
    public boolean isSimple = true;
    /**
     * True from a search button click until closeSearch. onKeyDown reads it to decide whether back
     * closes the search or goes to the default handling.
     */
    private boolean isSearching=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_book_store_layout);

        Intent intent = getIntent();
        String categoryname = intent.getStringExtra("categoryname");
        String identifier = intent.getStringExtra("identifier");
        isSimple = getIntent().getBooleanExtra("sourceFlag", true);
        // The account is filled before it is put into either fragment's arguments, so both
        // fragments get the name and password.
        bindAccount.setUser_name(DataUtils.getUsername(SubBookStoreActivity.this));
        bindAccount.setUser_password(DataUtils.getPassword(SubBookStoreActivity.this));
        TitleBarForBookStore titleBar = findViewById(R.id.titlebar);
        titleBar.setTitle(categoryname);
        titleBar.setOnButtonClickListener(new TitleBarForBookStore.OnButtonClickListener() {
            @Override
            public void OnSearchButtonClicked() {
                isSearching=true;
                // searchLayout stays unclickable while the search is shown. It becomes clickable
                // again only when closeSearch's slide-back animation ends.
                findViewById(R.id.searchLayout).setClickable(false);
                searchFragment=new BookSearchFragment();
                Bundle args = new Bundle();
                args.putSerializable("type", BookSearchFragment.SearchTypeEnum.BookStore);
                args.putSerializable("bindAccount",bindAccount);
                searchFragment.setArguments(args);
                searchFragment.setOnHandlerBookListener(new BookSearchFragment.OnHandlerListener() {
                    @Override
                    public void onClose() {
                        closeSearch();
                    }

                    @Override
                    public void onBookClicked(Book book) {
                        bookClickedHandler(book);
                    }
                });
                // The search fragment goes through the platform fragment manager, while the
                // channel fragment uses the support manager. closeSearch must remove it through
                // this same platform manager.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.add(R.id.search_view_layout_sub, searchFragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.commit();
                View contentLayout = SubBookStoreActivity.this.findViewById(R.id.content_parent_store_layout);
                // The content moves up by the title bar height plus 3 pixels. For example, a
                // 48-pixel bar gives a translationY of -51. The height is read at click time,
                // after layout has measured the bar.
                ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", -(SubBookStoreActivity.this.findViewById(R.id.titlebar).getHeight() + 3));
                animator.start();
            }

            @Override
            public void OnRefreshButtonClicked() {
                // The refresh is passed to the channel fragment, which onCreate always assigns
                // before any title bar click can happen.
                fragment.refresh();
            }

            @Override
            public void OnScanButtonClicked() {

            }

            @Override
            public void OnBackButtonClicked() {
               SubBookStoreActivity.this.finish();
            }
        });
        Bundle args = new Bundle();
        args.putString("identifier", identifier);
        args.putSerializable("bindAccount",bindAccount);
        // The identifier and account are passed as fragment arguments so the fragment can read
        // them when it is created. A recreated activity takes the fragment that the support manager
        // restored instead, and adds no second one.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.new_bookstore_fragment_container);
        // Only the channel fragment is ever added to this container, so the restored fragment can
        // be cast to BookStoreChannelFragment.
        fragment=(BookStoreChannelFragment) (restored != null ? restored : Fragment.instantiate(this,BookStoreChannelFragment.class.getName(),args));
        // Set on every onCreate, for a new fragment and a restored one alike, so book clicks reach
        // this activity instance.
        fragment.setOnHandlerListener(new BookStoreChannelFragment.OnHandlerListener() {
            @Override
            public void onBookClicked(Book book) {
                bookClickedHandler(book);
            }

            // Category clicks are ignored on this page.
            @Override
            public void onCategoryClicked(BookCategory category) {

            }
        });
        // A restored fragment is already in the container, so adding it again would show a second
        // copy.
        if (restored == null) {
            android.support.v4.app.FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.new_bookstore_fragment_container,fragment);
            transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }

    }


    /**
     * Clears isSearching first, so the next back key goes to the default handling again. It then
     * fades out the search fragment and animates the content's translationY back to 0.
     */
    private void closeSearch() {
        isSearching=false;
        FragmentTransaction transaction=getFragmentManager().beginTransaction();
        transaction.remove(searchFragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.commit();
        View contentLayout = SubBookStoreActivity.this.findViewById(R.id.content_parent_store_layout);
        ObjectAnimator animator = ObjectAnimator.ofFloat(contentLayout, "translationY", 0);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Re-enabling clicks only after the slide-back ends stops a new search from
                // starting during the animation.
                findViewById(R.id.searchLayout).setClickable(true);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ret starts as true, meaning the key is passed on to the default handling. It becomes false
        // when the key only closes the search.
        boolean ret=true;
        // A back key during a search only closes it and returns false without calling super, so
        // the activity stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isSearching) {
                closeSearch();
                ret=false;
            }
        }
        // Other keys, and back when no search is shown, go to FragmentActivity's default handling.
        if (ret) {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Chooses an action from book.getState(). bookInfo supplies the content id and the download
     * path that the download branches need.
     */
    private void bookClickedHandler(Book book) {

        BookInfo bookInfo = book.getInfo();

        switch (book.getState()) {
            // Unpaid books only get a notice; its confirm button has no listener, and nothing is
            // downloaded.
            case kBookStateEnum_Unpaid: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.create();
                builder.setTitle("提示");
                builder.setMessage("暂不支持付费功能，请下载免费书籍");
                builder.setPositiveButton("确认", null);
                builder.show();
            }
            break;
            case kBookStateEnum_Free: {
                // 确保书籍资源目录存在, 创建失败则提示并放弃下载
                File bookSaveDir = new File(book.bookSaveDirPath());
                // mkdir creates only the last directory, so the parent must already exist. If
                // creation fails, a toast is shown and break leaves the switch before the file
                // tree or book list is touched.
                if (!bookSaveDir.exists()) {
                    if (!bookSaveDir.mkdir()) {
                        Toast.makeText(this, "内存不足，请稍后再试!", Toast.LENGTH_SHORT).show();
                        break;
                    }
                }
                // 更新文件树结构
                BookFile rootBookFile = GlobalDataCacheForMemorySingleton.getInstance.getRootDirectory();
                // The new file tree node is keyed by the book's content id.
                BookFile bookFile = BookFile.createFileWithContentID(bookInfo.getContent_id());
                // Index 0 puts the new book first in the root listing, and the updated tree is
                // saved straight after.
                rootBookFile.getListFiles().add(0, bookFile);
                // 持久化文件树数据至本地
                GlobalDataCacheForNeedSaveToFileSystem.saveBookFileToFileSystem(rootBookFile);

                // 书籍列表数据
                GlobalDataCacheForMemorySingleton.getInstance.getLocalBookList().addBook(book);
                // 开始下载书籍
                book.startDownloadBook(new Book.NoSpaceListener() {
                    @Override
                    public void noSpace(String errmsg) {
                        // Shows the message from the download code, or a default "not enough
                        // space" text when that message is null.
                        Toast.makeText(SubBookStoreActivity.this, errmsg == null ? "空间不足,请清理" : errmsg, Toast.LENGTH_LONG).show();
                    }
                }, bookInfo.getDownload_path());

                // 持久化书籍列表数据至本地
                GlobalDataCacheForNeedSaveToFileSystem.saveLocalBookToFileSystem(book);
            }
            break;
            case kBookStateEnum_Pause: {
                // A paused book resumes with the same download path and no-space toast. The file
                // tree and book list are not updated in this branch.
                book.startDownloadBook(new Book.NoSpaceListener() {
                    @Override
                    public void noSpace(String errmsg) {
                        Toast.makeText(SubBookStoreActivity.this, errmsg == null ? "空间不足,请清理" : errmsg, Toast.LENGTH_LONG).show();
                    }
                }, bookInfo.getDownload_path());
            }
            break;
            // Clicking a book that is waiting or downloading stops the download. Together with the
            // Pause branch, repeated clicks switch the download between running and stopped.
            case kBookStateEnum_WaitForDownload:
            case kBookStateEnum_Downloading: {
                book.stopDownloadBook();
            }
            break;
            case kBookStateEnum_NotInstalled: {
                // A downloaded book that is not yet installed is unzipped. Opening it takes
                // another click once its state is Installed.
                book.unzipBook();
            }
            break;
            case kBookStateEnum_Installed: {
                // 阅读此书 直接全屏跳转至书籍播放器页面
                openThisBookByPath(book.bookSaveDirPath());
            }
            break;
            // Any other state ignores the click.
            default:
                break;
        }


    }

    /**
     * Has the public void (View) form that an android:onClick attribute needs; its body does
     * nothing.
     */
    public void onClickForNothing(View view) {

    }

    /**
     * 阅读某书籍（全屏跳转至书籍播放器页面）
     *
     * @param path 需要打开的书籍在设备（SD卡）上的路径
     */
    private void openThisBookByPath(String path) {
        File tempFile = new File(path);
        // A missing directory shows a damaged-file toast. Otherwise the player starts with the
        // path in the "content_root_path" extra.
        if (!tempFile.exists()) {
            Toast.makeText(this, "书籍资源文件已损坏, 请删除书籍文件后重新下载.", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(this, DBPlayerActivity.class);
            intent.putExtra("content_root_path", path);
            startActivity(intent);
        }
    }
}
