/*
 * Keeps a local contents folder in line with the resource list in ResourceList.xml, and fetches
 * missing files from a server. resListInit runs once on a background thread: it reads the XML,
 * deletes unlisted local files and publishes mResMap, mResList and then isInIt. curResUpdate must
 * come after that, since both download tasks stop at once when mResList is null. It first runs a
 * DownLoadCurResTask for the given paths, and when that task finishes it starts a
 * DownLoadResListTask over the whole list. Both tasks download to a ".tmp" file, check its size
 * and checksum against the XML, then rename it or delete it, and log each result to
 * downloadinfo.tmp.
 */
package com.elmelix.hypermedia.data;

import android.os.AsyncTask;
import android.os.DownLoad_Util;
import android.os.Files_Util;

import com.elmelix.hypermedia.core.CoreLib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * [OTA 자동 업데이트 기능] - OTA 관련 기능 수행
 *
 */
public class ResUpdater {
    /**
     * Local root folder; every resource, temp file and log path is built as this value plus "/"
     * plus a relative path.
     */
    private String mContentsPath = "";  // Contents Path
    /**
     * Base URL prefix; an empty or null value makes DownLoadCurResTask skip every entry.
     */
    private String mServerPath = "";    // Server Path

    /**
     * Set in the current task's onPreExecute and read by both task loops; DownLoadResListTask
     * stops as soon as this turns true, so current-content downloads take priority.
     */
    private boolean isRunCurTask = false;       // 현재 재생중인 콘텐츠의 다운로드 실행 유무
    /**
     * Cleared by onPause, onDestroy and the list task's own callbacks; the list loop checks it on
     * every step, so clearing it stops the loop even if cancel does not interrupt a download in
     * progress.
     */
    private boolean isRunListTask = false;      // 콘텐츠의 다운로드 실행 유무

    /**
     * Maps each file id attribute to its Object_Path; resListInit removes the entries it matched
     * against local files before it stores the map here.
     */
    private LinkedHashMap<String, String> mResMap = null;   // 콘텐츠 현재 저장 상태 Map
    /**
     * Full entries (id, path, checksum, size) from the XML; the tasks compare downloads against
     * these.
     */
    private ArrayList<ResData> mResList = null;             // 콘텐츠 현재 저장 상태 List

    /**
     * Volatile and written last in resListInit, so a reader that sees true also sees the assigned
     * mResMap and mResList.
     */
    private volatile boolean isInIt = false;      // resList 초기화 완료 유무

    public static final String RESOURCELIST_FILE_XML = "ResourceList.xml";  // 콘텐츠 ID, Path를 담은 ResourceList.xml 파일명
    public static final String DOWNLOAD_INFO = "downloadinfo.tmp";          // 다운 받은 콘텐츠 정보, 다운 실패 정보등을 기록하는 tmp

    // xml tag
    private static final String TAG_MATERIALRESOURCE = "MaterialResource";
    private static final String TAG_FILE = "file";
    private static final String TAG_RESOURCE = "resource";
    private static final String TAG_OBJECT_PATH = "Object_Path";
    private static final String TAG_OBJECT_CHECKSUM = "Object_CheckSum";
    private static final String TAG_OBJECT_FILESIZE = "Object_FileSize";

    /**
     * Replaced each time the current-content task finishes; null until the first such finish.
     */
    private DownLoadResListTask downLoadResListTask;
    /**
     * Replaced on every curResUpdate call; onCancelled compares against it to tell whether it is
     * still the active task.
     */
    private DownLoadCurResTask downLoadCurResTask;

    // 생성자
    public ResUpdater(String contentsPath, String serverPath){
        mContentsPath = contentsPath;
        mServerPath = serverPath;
    }

    /**
     * Clears both run flags before cancelling, so loops already running also stop at their next
     * step.
     */
    public void onPause(){
        if (downLoadResListTask != null){
            isRunListTask = false;
            downLoadResListTask.cancel(true);
        }
        if (downLoadCurResTask != null){
            isRunCurTask = false;
            downLoadCurResTask.cancel(true);
        }
    }

    public void onResume(){
        // 다운로드 시작
        CoreLib.setStopLoading(false);
    }

    /**
     * Same teardown as onPause.
     */
    public void onDestroy(){
        if (downLoadResListTask != null){
            isRunListTask = false;
            downLoadResListTask.cancel(true);
        }
        if (downLoadCurResTask != null){
            isRunCurTask = false;
            downLoadCurResTask.cancel(true);
        }
    }

    public boolean getIsInIt(){
        return isInIt;
    }

    /**
     * 화면에 출력되는 & 재생 상태의 콘텐츠 다운로드
     *
     */
    public void curResUpdate(String[] resList){
        // downLoadResListTask cancel
        if(isRunListTask){
            // A running list download is cancelled here; the current task starts a new one from
            // its onPostExecute.
            downLoadResListTask.cancel(true);
        }

        // downLoadCurResTask - 작동중이면 cancel 후 new로 생성
        if(isRunCurTask){
            // The old task's onCancelled sees that downLoadCurResTask no longer points to it, so
            // it leaves isRunCurTask alone for the new task.
            downLoadCurResTask.cancel(true);
            downLoadCurResTask = new DownLoadCurResTask(resList);
            downLoadCurResTask.execute();
        }
        else {
            downLoadCurResTask = new DownLoadCurResTask(resList);
            downLoadCurResTask.execute();
        }
    }

    /**
     * resourceList.xml 파일에 기록된 resource 정보를 Map, List로 저장,
     * 지정된 폴더 내부의 resource 파일 목록 중
     * resourceList에 없고 DBRES로 시작하지 않는 파일은 삭제
     *
     */
    public void resListInit(){
        // Runs off the calling thread; callers poll getIsInIt to learn when mResMap and mResList
        // are ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // resourceList.xml 파일에 기록된 Object_Path 값을 List로 저장
                File file_ResList = new File(mContentsPath + "/" + RESOURCELIST_FILE_XML);
                // They stay null if parsing throws; a missing XML file instead gives an empty map
                // and an empty list.
                LinkedHashMap<String, String> resMap = null;
                ArrayList<ResData> resList = null;
                try {
                    resMap = readResXml_map(file_ResList);
                    resList = readResXml(file_ResList);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                }

                ArrayList<ResData> fileList = new ArrayList<>();
                // Only these four subfolders are scanned and cleaned; any missing one is created
                // first, so listFiles sees a real directory.
                String[] dir_type = {"DBR File", "Font", "Model", "Script"};
                // 지정된 폴더 내부의 파일리스트 저장 의 List 저장
                for (int i = 0; i < dir_type.length; i++) {
                    File dir_files = new File(mContentsPath + "/" + dir_type[i]);
                    if (!dir_files.exists()) {
                        dir_files.mkdirs();
                    }
                    File files[] = dir_files.listFiles();
                    for (int j = 0; j < files.length; j++) {
                        File file = files[j];
                        ResData resData = new ResData();
                        // The id is the name up to its first dot, e.g. "DBRES001.dbr" gives
                        // "DBRES001" and "a.b.c" gives "a", so it can match the XML file id.
                        resData.setResId(file.getName().split("\\.")[0]);
                        resData.setResPath(file.getPath());
                        // Reads each local file's checksum here.
                        resData.setChecksum(getChecksumRes(file));
                        resData.setResSize(Long.toString(file.length()));

                        fileList.add(j, resData);
                    }
                }

                // Drops from fileList each local file whose id is a key in resMap, and removes
                // that key too, so a second file with the same id in another folder stays in
                // fileList.
                for (int i = 0; i < fileList.size(); i++) {
                    if (resMap != null){
                        if(resMap.containsKey(fileList.get(i).getResId())){
                           resMap.remove(fileList.get(i).getResId());
                            fileList.remove(i);

                            // Steps back one index because remove shifts the next element into
                            // slot i.
                            i--;
                        }
                    }
                }

                // resourceList에 없는 resource 삭제
                for(int i=0; i<fileList.size(); i++){
                    File delete_ResFile = new File(fileList.get(i).getResPath());
                    // Whatever is left in fileList is deleted unless its id starts with "DBRES";
                    // with a null or empty resMap, that covers every file in the four folders.
                    if (!fileList.get(i).getResId().startsWith("DBRES")) {
                        if (delete_ResFile.exists()) {
                            Files_Util.deleteFile(delete_ResFile);
                        }
                    }
                }

                // Publishes the freshly parsed list before isInIt is set below.
                mResMap = resMap;
                mResList = resList;

                isInIt = true;
            }
        }).start();
    }

    // 파일 경로가 콘텐츠 폴더 내부에 있는지 확인
    private boolean isInContentsPath(File file){
        // Keeps a relative path such as "../x" from the XML or a caller from reaching outside the
        // contents folder.
        try {
            String base = new File(mContentsPath + "/").getCanonicalPath();
            // The trailing separator stops "/data/contents2/a" from passing as inside
            // "/data/contents".
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            // Canonical paths resolve ".." and links before the prefix test; an IOException counts
            // as outside.
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public void downloadRes(String download_Path_server, String savePath){
        // Only spaces are encoded, e.g. "DBR File/a.dbr" becomes "DBR%20File/a.dbr"; other
        // characters go to DownLoad_Util unchanged.
        DownLoad_Util.downloadFile(download_Path_server.replace(" ", "%20"), savePath);
    }

    // 다운 받은 콘텐츠의 정보, 다운 실패 정보등을 기록
    private void saveDownloadinfo(String contentsPath, String savePath, boolean isSuccess){
        // The log sits in the contents root; an existing file is reused, and a failed create is
        // only printed.
        File download_info_file = new File(contentsPath + "/" + DOWNLOAD_INFO);
        if(!download_info_file.exists()){
            try {
                download_info_file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each record is one line, e.g. "X/a.dbr |:: DownLoadResListTask || [true]".
        String contents = savePath +  " || [" + isSuccess + "]" + "\n";

        Files_Util.writeFile(download_info_file, contents);
    }

    /**
     * Builds the id-to-path map that resListInit uses for cleanup; it needs only the file id and
     * Object_Path.
     */
    private LinkedHashMap<String, String> readResXml_map(File fileXml) throws IOException, XmlPullParserException {
        LinkedHashMap<String, String> hashMap_Data = new LinkedHashMap<>();

        if(fileXml != null && fileXml.exists()) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            FileInputStream fis = new FileInputStream(fileXml);
            // The input stream is closed only after the parse loop finishes normally; a parse
            // exception propagates to the caller.
            xpp.setInput(fis, "utf-8");

            int eventType = xpp.getEventType();
            boolean isObject_Path = false;
            String key = "";
            String value = "";

            while(eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if(xpp.getName().equals(TAG_MATERIALRESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_RESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_FILE)){
                            // The first attribute of a file element is taken as the key, whatever
                            // its name.
                            key = xpp.getAttributeValue(0);
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_PATH)){
                            isObject_Path = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text is captured only between Object_Path start and end tags, so
                        // whitespace around other elements is ignored.
                        if(isObject_Path){
                            value = xpp.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(xpp.getName().equals(TAG_MATERIALRESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_RESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_FILE)){
                            // An entry is stored only when both key and value are non-empty; a
                            // repeated key overwrites the earlier path but keeps its original
                            // position.
                            if((!key.equals("")) && (!value.equals(""))){
                                hashMap_Data.put(key, value);
                            }
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_PATH)){
                            isObject_Path = false;
                        }
                        break;
                }
                eventType = xpp.next();
            }
            fis.close();
        }

        return hashMap_Data;
    }

    /**
     * Same pull-parse pattern as readResXml_map, but it collects all four fields into ResData
     * objects and keeps document order.
     */
    private ArrayList<ResData> readResXml(File fileXml) throws IOException, XmlPullParserException {
        ArrayList<ResData> arrayList_Data = new ArrayList<>();

        if(fileXml != null && fileXml.exists()) {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            FileInputStream fis = new FileInputStream(fileXml);
            xpp.setInput(fis, "utf-8");

            int eventType = xpp.getEventType();
            boolean isObject_Path = false;
            boolean isObject_CheckSum = false;
            boolean isObject_FileSize = false;

            String id = "";
            String path = "";
            String checksum = "";
            String filesize = "";

            while(eventType != XmlPullParser.END_DOCUMENT){
                switch (eventType){
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if(xpp.getName().equals(TAG_MATERIALRESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_RESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_FILE)){
                            // Like the map reader, the id is the first attribute of the file
                            // element.
                            id = xpp.getAttributeValue(0);
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_PATH)){
                            isObject_Path = true;
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_CHECKSUM)){
                            isObject_CheckSum = true;
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_FILESIZE)){
                            isObject_FileSize = true;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // The Object_Path, Object_CheckSum and Object_FileSize flags are each set
                        // on the start tag and cleared on the end tag, so a TEXT event is stored
                        // in the field of the element it belongs to.
                        if(isObject_Path){
                            path = xpp.getText();
                        }
                        else if(isObject_CheckSum){
                            checksum = xpp.getText();
                        }
                        else if(isObject_FileSize){
                            filesize = xpp.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if(xpp.getName().equals(TAG_MATERIALRESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_RESOURCE)){
                        }
                        else if(xpp.getName().equals(TAG_FILE)){
                            // An entry with any empty field is not added.
                            if((!id.equals("")) && (!path.equals("")) && (!checksum.equals("")) && (!filesize.equals(""))){
                                ResData resData = new ResData();
                                resData.setResId(id);
                                resData.setResPath(path);
                                resData.setChecksum(checksum);
                                resData.setResSize(filesize);

                                arrayList_Data.add(resData);

                                // Clearing the fields after an entry is added means the next entry
                                // must supply all four values of its own.
                                id = "";
                                path = "";
                                checksum = "";
                                filesize = "";

                            }
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_PATH)){
                            isObject_Path = false;
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_CHECKSUM)){
                            isObject_CheckSum = false;
                        }
                        else if (xpp.getName().equals(TAG_OBJECT_FILESIZE)){
                            isObject_FileSize = false;
                        }
                        break;
                }
                eventType = xpp.next();
            }
            fis.close();
        }

        return arrayList_Data;
    }

    /**
     * 콘텐츠 파일의 checksum 값을 구하는 매소드
     * (파일 앞 17 byte와 끝 17 byte의 hex 값, 작은 파일은 전체 hex 값)
     *
     * @param resFile checksum을 구할 콘텐츠 파일
     * @return String checksum 값
     */
    private String getChecksumRes(File resFile){
        // Stays empty only if the file cannot be read at all; a short read leaves zero bytes in
        // the buffers.
        String checksum = "";

        byte buf1[] = new byte[17];
        byte buf2[] = new byte[17];

        // Files of at least 34 bytes use the first 17 plus the last 17 bytes. For a 100-byte file,
        // 17 bytes are read, available is 83, so 66 are skipped and bytes 83 to 99 are read. A
        // 34-byte file skips 0 and covers every byte.
        if(resFile.length() >= (buf1.length + buf2.length)){
            try{
                InputStream is = new FileInputStream(resFile);
                is.read(buf1);
                is.skip(is.available() - buf2.length);
                is.read(buf2);
                is.close();
            }catch (Exception e){
                e.printStackTrace();
            }

            String buf1s = Files_Util.byteArrayToHex(buf1);
            String buf2s = Files_Util.byteArrayToHex(buf2);

            checksum = buf1s + buf2s;
        }
        else{
            // Files under 34 bytes, e.g. 20 bytes, are read whole, so the hex string comes from
            // all of them.
            byte[] buf3 = new byte[(int) resFile.length()];

            try{
                InputStream is = new FileInputStream(resFile);
                is.read(buf3);
                is.close();
            }catch (Exception e){
                e.printStackTrace();
            }

            checksum = Files_Util.byteArrayToHex(buf3);
        }

        return checksum;
    }


    /**
     * 현재 재생중인 콘텐츠의 다운로드 task class
     *
     */
    private class DownLoadCurResTask extends AsyncTask<Void, Void, Void> {
        /**
         * Paths relative to the contents folder; each is also looked up against Object_Path values
         * in mResList.
         */
        private String[] mCurResList = null;

        public DownLoadCurResTask(String[] resList){
            mCurResList = resList;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // If resources are not loaded yet or no list was given, the flag stays false, so
            // doInBackground does nothing; onPostExecute still runs and starts the list task.
            if((mResList == null) || (mCurResList == null)){
                isRunCurTask = false;
                CoreLib.setStopLoading(false);
            }
            else{
                isRunCurTask = true;
            }
        }

        // ResData 리스트 중에 비교 대상이 있으면 리턴 없으면 null
        private ResData getResData(String path){
            // Exact string match on the XML path; no match gives null.
            for(int i=0; i<mResList.size(); i++){
                if(mResList.get(i).getResPath().equals(path)){
                    return mResList.get(i);
                }
            }
           return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mCurResList != null && mCurResList.length >= 0){
                // The loop checks isRunCurTask and cancellation before each entry, so onPause or a
                // new curResUpdate stops it between files.
                for (int i = 0; i < mCurResList.length && isRunCurTask && !this.isCancelled(); i++) {
                    // With no server configured every entry is skipped, and the task goes straight
                    // to onPostExecute.
                    if (mServerPath != null && !mServerPath.equals("")) {
                        File local_res = new File(mContentsPath + "/" + mCurResList[i]);
                        File download_temp = new File(mContentsPath + "/" + mCurResList[i] + ".tmp");
                        // Entries that resolve outside the contents folder are skipped with no
                        // download and no log record.
                        if (!isInContentsPath(local_res) || !isInContentsPath(download_temp)) {
                            continue;
                        }
                        // Files already present are never downloaded again or re-verified.
                        if (!local_res.exists()) {

                            // A leftover temp file from an earlier failed attempt is removed so
                            // the new download starts from an empty file.
                            if(download_temp.exists()){
                                download_temp.delete();
                            }

                            downloadRes(mServerPath + "/" + mCurResList[i], download_temp.getPath());

                            try {
                                // Size is checked first and the checksum only when sizes match;
                                // only a file that passes both replaces local_res.
                                if(Long.parseLong(getResData(mCurResList[i]).getResSize()) == download_temp.length()){
                                    if(getResData(mCurResList[i]).getChecksum().equals(getChecksumRes(download_temp))){
                                        Files_Util.reNameFile(download_temp, local_res);
                                        saveDownloadinfo(mContentsPath, local_res.getPath() + " |:: " + "DownLoadCurResTask", true);
                                    }
                                    else{
                                        // A failed check logs the expected and actual checksum and
                                        // deletes the temp file, so the next pass tries again.
                                        saveDownloadinfo(mContentsPath, download_temp.getPath() + " |:: " + getResData(mCurResList[i]).getChecksum() + " ::|:: " + getChecksumRes(download_temp), false);
                                        download_temp.delete();
                                    }
                                }
                                else {
                                    saveDownloadinfo(mContentsPath, download_temp.getPath() + " |:: " + getResData(mCurResList[i]).getResSize() + " ::|:: " + download_temp.length(), false);
                                    download_temp.delete();
                                }
                            } catch (Exception e) {
                                // Any exception from looking up or checking this entry is printed,
                                // and the loop moves on to the next path.
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            isRunCurTask = false;

            // It passes the outer mResList, so the full-list pass follows every completed current
            // pass; a cancelled task goes to onCancelled instead and starts nothing.
            downLoadResListTask = new DownLoadResListTask(mResList);
            downLoadResListTask.execute();

            CoreLib.setStopLoading(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // A task that curResUpdate has already replaced leaves the new task's flag alone.
            if (downLoadCurResTask == this) {
                isRunCurTask = false;
            }
        }
    }

    /**
     * ResList에 등록된 콘텐츠 중 로컬에 없는 파일을 다운로드하고,
     * 다운 받은 파일의 size, checksum을 비교하여 검증
     *
     */
    private class DownLoadResListTask extends AsyncTask<Void, Void, Void> {

        /**
         * Shadows the outer mResList; the task works on the list handed to its constructor.
         */
        private ArrayList<ResData> mResList = null;

        public DownLoadResListTask(ArrayList<ResData> resList){
            mResList = resList;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A null list leaves isRunListTask false, so the loop body never runs.
            if(mResList == null){
                isRunListTask = false;
            }
            else{
                isRunListTask = true;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(mResList != null && mResList.size() >= 0){
                // Besides cancellation, the loop stops once a current-content task sets
                // isRunCurTask, leaving the list task to be started again by that task.
                for(int i=0; (i<mResList.size()) && (isRunListTask) && (!isRunCurTask) && !this.isCancelled(); i++){
                    // The XML path serves both as the server path and the local path, so the local
                    // folder mirrors the server layout.
                    String download_path_server = mServerPath + "/" + mResList.get(i).getResPath();
                    File downloadRes = new File(mContentsPath + "/" + mResList.get(i).getResPath());
                    File download_temp = new File(mContentsPath + "/" + mResList.get(i).getResPath() + ".tmp");

                    // Same containment check as in the current task; an unsafe entry is skipped
                    // without a log record.
                    if(!isInContentsPath(downloadRes) || !isInContentsPath(download_temp)){
                        continue;
                    }

                    // 로컬에 없는 파일
                    if(!downloadRes.exists()){
                        // 이전 다운 실패한 temp 파일이 있으면 temp file 삭제
                        if(download_temp.exists()){
                            download_temp.delete();
                        }

                        // temp file에 다운로드 진행
                        downloadRes(download_path_server, download_temp.getPath());

                        // temp file size가 ResourceList 정보와 동일하면 temp file을 res명으로 변경  & 실패한 size 이면 temp file 삭제
                        if(Long.parseLong(mResList.get(i).getResSize()) == download_temp.length()){
                            // 다운 받은 파일의 checksum을 구해서 mResList에 저장된 값과 비교 같으면 명칭 변경, 다르면 temp file 삭제
                            if(mResList.get(i).getChecksum().equals(getChecksumRes(download_temp))){
                                // Rename happens only after both size and checksum match, so a
                                // file at its final name has passed the check.
                                Files_Util.reNameFile(download_temp, downloadRes);
                                saveDownloadinfo(mContentsPath, downloadRes.getPath() + " |:: " + "DownLoadResListTask", true);
                            }
                            else{
                                saveDownloadinfo(mContentsPath, download_temp.getPath() + " |:: " + mResList.get(i).getChecksum() + " ::|:: " + getChecksumRes(download_temp), false);
                                download_temp.delete();
                            }
                        }
                        else{
                            // A size mismatch, including an empty or missing temp file after a
                            // failed download, is logged with the expected and actual length, and
                            // the temp file is deleted.
                            saveDownloadinfo(mContentsPath, download_temp.getPath() + " |:: " + mResList.get(i).getResSize() + " ::|:: " + download_temp.length(),false);
                            download_temp.delete();
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Runs only when the loop ends without cancellation.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            isRunListTask = false;

            CoreLib.setStopLoading(false);
        }

        /**
         * Clears the flag so a later curResUpdate does not try to cancel this task again.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isRunListTask = false;
        }
    }
}
