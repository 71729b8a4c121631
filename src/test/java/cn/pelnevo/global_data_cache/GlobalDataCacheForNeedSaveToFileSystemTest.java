/*
 * Round-trips the local book list through the file system store, checking how an interrupted unzip
 * and a corrupt file read back.
 */
package cn.pelnevo.global_data_cache;

import static cn.pelnevo.global_data_cache.GlobalDataCacheForNeedSaveToFileSystem.*;
import static org.junit.Assert.*;

import cn.pelnevo.domainbean_model.book.Book;
import cn.pelnevo.domainbean_model.booklist_in_bookstores.BookInfo;

import com.cn.pelnevo.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reads the memory singleton makes when the app starts again. */
@RunWith(RobolectricTestRunner.class)
public class GlobalDataCacheForNeedSaveToFileSystemTest {

	@After
	public void tearDown() throws Exception {
		// resetCache empties the singleton's list, which would otherwise carry this book into
		// later tests.
		TestSupport.resetCache();
	}

	@Test
	public void anUnpackingBookComesBackNotInstalledAndADamagedFileAsNothing() throws Exception {
		Book book = new Book(new BookInfo("7", "", "", "", "", "", "", "", "", "", "", "1", true, 0, "", 0, 0, "1", false));
		// A book saved while unzipping reads back as not installed, so a restart does not find it
		// half unpacked.
		book.setState(Book.BookStateEnum.kBookStateEnum_Unziping);
		saveLocalBookToFileSystem(book);
		assertEquals(Book.BookStateEnum.kBookStateEnum_NotInstalled,
				readLocalBookListFromFileSystem().bookByContentID("7").getState());

		File saved = new File(RuntimeEnvironment.getApplication().getFilesDir(), "LocalBookList.ser");
		// Three bytes overwrite LocalBookList.ser in the files folder; reading it then returns
		// null instead of throwing.
		Files.write(saved.toPath(), new byte[] { 1, 2, 3 });
		assertNull(readLocalBookListFromFileSystem());
	}
}
