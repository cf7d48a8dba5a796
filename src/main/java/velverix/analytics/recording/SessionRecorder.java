/*
 * Captures a screenshot on each user-interaction event, blacks out text inputs and registered
 * views, and optionally draws the touch or swipe on it. It writes the JPEG under a per-session
 * folder on external storage and appends a JSON record of the event to a preference string.
 * startSession wraps the activity's window callback and attaches focus and touch trackers;
 * stopSession undoes that and empties the mask lists. archiveSession zips the session folder
 * together with images saved before a session id existed, then deletes both folders. The mask
 * lists and screenSize are static, so every instance and activity shares them until stopSession
 * clears the lists.
 */
package velverix.analytics.recording;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import velverix.context.util.CommonPrefs;
import velverix.context.util.DeviceInfo;

public class SessionRecorder {


    /**
     * Set from each captured bitmap's dimensions, so after downsampling it holds the reduced size;
     * a background event with no view reads it to size its blank canvas.
     */
    public static Point screenSize = null;
    /**
     * Views blacked out in addition to every EditText; maskView and unmaskView move a view between
     * this list and unmaskedViews.
     */
    private static ArrayList<View> maskedViews = new ArrayList<>();
    /**
     * Rectangles computed for these views are removed from the mask list in recordEvent, which can
     * cancel the masking of an EditText.
     */
    private static ArrayList<View> unmaskedViews = new ArrayList<>();
    public static boolean sessionStarted = false;
    public static boolean enabled = false;
    public static boolean hoverEnabled = false;
    /**
     * Folder name under screensCaptured that is used while no session id preference is set;
     * archiveSession folds its images into the next archive.
     */
    private static String noSessionFolder = "noSessionFldIdSessionRcrd";


    /**
     * Copies the view's drawing cache; with a null view, only a background event yields a bitmap,
     * a blank one sized from screenSize. The bitmap is then round-tripped through JPEG with the
     * quality's compression and inSampleSize. For example, Mid gives JPEG quality 50 and sample 4,
     * so a 1080x1920 capture decodes to 270x480. Any failure leaves the result null.
     */
    private Bitmap captureBitmap(View view, EventType type, ImageQuality quality, Context context){
        Bitmap bitmap = null;
        try {
            if(view != null){
                view.setDrawingCacheEnabled(true);
                // Copied so the pixels stay valid after the drawing cache is disabled below.
                bitmap = Bitmap.createBitmap(view.getDrawingCache());
            }else if(type == EventType.App_Backgrounnd_Event){
                // blank canvas of the last known screen size
                try {
                    // Throws if screenSize was never set; the exception is swallowed and the
                    // bitmap stays null.
                    bitmap = Bitmap.createBitmap(screenSize.x, screenSize.y, Bitmap.Config.ARGB_8888);
                }catch (Exception e){}
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            // re-encode as JPEG and downsample according to the quality setting
            if(bitmap != null && quality != ImageQuality.None && type != EventType.App_Backgrounnd_Event) {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality.getJpegQuality(), bs);
                byte[] jpeg = bs.toByteArray();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = quality.getSampleSize();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // recordEvent draws masks and marks on this bitmap through a Canvas, which
                    // needs a mutable bitmap.
                    options.inMutable = true;
                }
                // decodeByteArray returns null when decoding fails, in which case no screenshot is
                // saved for this event.
                bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            }
        }catch (Exception e){}
        if(view != null){
            try {
                // Runs whether or not compression succeeded, so the cache is not left on.
                view.setDrawingCacheEnabled(false);
            }catch (Exception e){}
        }
        return bitmap;
    }


    /**
     * Writes the bitmap at JPEG quality 100 to screensCaptured/<domainNameKey>/<time>_<label>.jpg,
     * for example 12345_TouchEvent.jpg. The name is returned even when the write fails or is
     * skipped, so the event record can point to a file that was not written.
     */
    private String saveScreenshot(Bitmap bitmap, String domainNameKey, EventType type, long timeStampKey){
        String fileName = timeStampKey + "_" + type.toString()+ ".jpg";
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
        File outputFile = new File(Environment.getExternalStorageDirectory()+File.separator+"screensCaptured" +File.separator +domainNameKey+File.separator+fileName);
        try {
            File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "screensCaptured" +
                    File.separator + domainNameKey);
            if (!dir.exists()){
                dir.mkdirs();
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }
        try {
            // createNewFile returns false when a same-type event in the same millisecond already
            // produced this name; the earlier image is kept and this one is dropped.
            if(outputFile.createNewFile()){
                FileOutputStream fo = new FileOutputStream(outputFile);
                fo.write(outputStream.toByteArray());
                fo.close();
            }
        } catch (Exception  e) {
            e.printStackTrace();
        }
        return fileName;
    }


    /**
     * Depth-first, with each group added before its descendants; the root itself is not included.
     * A root holding [A (a group containing B), C] yields A, B, C.
     */
    private List<View> collectChildViews(ViewGroup viewGroup){
        List<View> views = new ArrayList<>();
        for (int i =0;i<viewGroup.getChildCount();i++){
            View child = viewGroup.getChildAt(i);
            if(child instanceof ViewGroup){
                views.add(child);
                views.addAll(collectChildViews((ViewGroup) child));
            }else{
                views.add(child);
            }
        }
        return views;
    }


    private static void clearViewLists(){
        try {
            if (maskedViews != null && maskedViews.size() > 0) {
                maskedViews.clear();
            }
        }catch (Exception e){}
        try {
            if (unmaskedViews != null && unmaskedViews.size() > 0) {
                unmaskedViews.clear();
            }
        }catch (Exception e){}
    }



    /**
     * sessionStarted is set before any check, so it stays true even when the screen is off or the
     * recording preference is false; in those cases stopSession removes any earlier hooks. Tracker
     * failures are swallowed so the callback wrapper is still installed.
     */
    public static void  startSession(Activity activity){
        sessionStarted = true;
        if(!DeviceInfo.isScreenOn(activity.getApplicationContext())) {
            stopSession( activity);
            return;
        }
        enabled = CommonPrefs.getBoolean("videoSessionRecordState", activity.getApplicationContext());
        if(!enabled){
            stopSession( activity);
            return;
        }
        Window window = activity.getWindow();
        Window.Callback cb = window.getCallback();
        // The current callback is kept inside the wrapper so stopSession can restore it;
        // stopSession unwraps only one layer, so each startSession needs a matching stopSession.
        window.setCallback(new WindowCallbackWrapper(cb, activity));
        try{KeyboardFocusTracker.register(activity);}catch (Exception e){}
        try{TouchGestureTracker.attach(activity);}catch (Exception e){}
    }



    /**
     * Each step has its own try so a failure in one does not skip the rest; clearing the static
     * lists affects masking in every activity.
     */
    public static void  stopSession(Activity activity){
        try{
            if(activity.getWindow().getCallback() instanceof WindowCallbackWrapper){
                activity.getWindow().setCallback(((WindowCallbackWrapper) activity.getWindow().getCallback()).wrappedCallback);
            }
        }catch (Exception e){}
        try{KeyboardFocusTracker.unregister(activity);}catch (Exception e){}
        try{TouchGestureTracker.detach(activity);}catch (Exception e){}
        try{clearViewLists();}catch (Exception e){}
    }


    /**
     * Reads the quality setting, captures and downsamples the screen, computes mask rectangles in
     * downsampled coordinates, paints masks and hover marks, saves the image, and then appends an
     * event JSON to the stored array. If masking or drawing fails, the screenshot is discarded
     * rather than saved without masks.
     */
    public void recordEvent(View view, EventType event, View targetView, Point startPoint,
                            Point endPoint, Activity activity, Context context) {

        List<Rect> maskedLayouts = new ArrayList<>();
        long eventTime = System.currentTimeMillis();

        // Used when the preference is missing, empty or unrecognised: sample size 2 and JPEG
        // quality 75.
        ImageQuality imageQuality = ImageQuality.Low;
        String value = CommonPrefs.getString("videoSessionRecordQuality", context);
        if(value != null && value.length() > 0){
            if (value.equalsIgnoreCase("none")){
                imageQuality = ImageQuality.None;
            }else if (value.equalsIgnoreCase("low")){
                imageQuality = ImageQuality.High;
            } else if (value.equalsIgnoreCase("mid")){
                imageQuality = ImageQuality.Mid;
            } else if (value.equalsIgnoreCase("high")){
                imageQuality = ImageQuality.Low;
            }
        }

        Bitmap screen = captureBitmap(view, event, imageQuality, context);
        if(screen != null){
            int width = screen.getWidth();
            int height = screen.getHeight();
            screenSize = new Point(width, height);
        }
        // Every screen coordinate below is divided by this so it lines up with the downsampled
        // bitmap; None uses 1 and keeps full scale.
        int sampleSize = imageQuality.getSampleSize();

        // text inputs are always blacked out
        if (view != null) {
            try {
                // A root that is not a ViewGroup throws here, which drops the screenshot for this
                // event.
                ViewGroup group = (ViewGroup) view;
                List<View> list = collectChildViews(group);
                if (list != null && list.size() > 0){
                    for (View child: list){
                        if(child instanceof EditText){
                            int[] loc = new int[2];
                            child.getLocationOnScreen(loc);
                            // With Mid (sample 4), an EditText at (100, 200) sized 300x80 becomes
                            // Rect(25, 50, 100, 70).
                            int top = loc[1] / sampleSize;
                            int left = loc[0] / sampleSize;
                            int right = (loc[0] + child.getWidth()) / sampleSize;
                            int bottom = (loc[1] + child.getHeight()) / sampleSize;
                            maskedLayouts.add(new Rect(left,top,right, bottom));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Without the mask rectangles the image could show input text, so it is not saved.
                screen = null;
            }
        }

        if(maskedViews != null && maskedViews.size() > 0){
            for (View child: maskedViews){
                try {
                    int[] loc = new int[2];
                    child.getLocationOnScreen(loc);
                    int left = loc[0] / sampleSize;
                    int top = loc[1] / sampleSize;
                    int right = (loc[0] + child.getWidth()) / sampleSize;
                    int bottom = (loc[1] + child.getHeight()) / sampleSize;
                    maskedLayouts.add(new Rect(left,top,right, bottom));
                }catch (Exception e){screen = null;}
            }
        }

        if(unmaskedViews != null && unmaskedViews.size() > 0){
            for (View child: unmaskedViews){
                try {
                    int[] loc = new int[2];
                    child.getLocationOnScreen(loc);
                    int left = loc[0] / sampleSize;
                    int top = loc[1] / sampleSize;
                    int right = (loc[0] + child.getWidth()) / sampleSize;
                    int bottom = (loc[1] + child.getHeight()) / sampleSize;
                    // Rect.equals compares the four coordinates, so only a rectangle with
                    // identical bounds is removed, and List.remove takes out just its first
                    // occurrence.
                    maskedLayouts.remove(new Rect(left,top,right, bottom));
                }catch (Exception e){}
            }
        }

        if (screen != null) {
            try{
                Canvas canvas = new Canvas(screen);
                Paint rectPaint = new Paint();
                rectPaint.setColor(Color.BLACK);

                // Masks are painted first so the hover marks drawn later stay visible on top of
                // them.
                for (Rect r : maskedLayouts){
                    canvas.drawRect(r, rectPaint);
                }

                // The whole canvas is filled white and the label drawn in black; x centres the
                // text width, and y puts the baseline at half the height.
                if(event == EventType.App_Backgrounnd_Event){
                    rectPaint.setColor(Color.WHITE);
                    String text = "App Sent to BackGround";
                    if (screenSize != null){
                        canvas.drawRect(new Rect(0,0, screenSize.x, screenSize.y), rectPaint);
                        rectPaint.setColor(Color.BLACK);
                        Rect bounds = new Rect();
                        rectPaint.getTextBounds(text,0,text.length(),bounds);
                        canvas.drawText(text, (screenSize.x/2)-(bounds.width()/2), screenSize.y/2,rectPaint);
                    }
                }

                rectPaint.setColor(Color.RED);
                // Re-read on every event, so changing the preference takes effect on the next
                // capture.
                hoverEnabled = CommonPrefs.getBoolean( "videoSessionRecordHover", activity.getApplicationContext());
                if(hoverEnabled){
                    if(event == EventType.Touch_Event || event ==  EventType.Double_Event ||
                            event ==  EventType.LongPress_Event){
                        // -99 marks "no position"; the touch start point takes precedence over the
                        // target view's centre. A target at (40, 600) sized 200x100 has centre
                        // (140, 650), and with sample 2 the 5-pixel dot is drawn at (70, 325).
                        int locx = -99, locy = -99;
                        if(startPoint != null){
                            locx = startPoint.x;
                            locy = startPoint.y;
                        }else if(targetView != null){
                            int location[] = new int[2];
                            targetView.getLocationOnScreen(location);
                            locx = (location[0] + (targetView.getWidth()/2));
                            locy = (location[1] + (targetView.getHeight()/2));
                        }
                        if(locx != -99 && locy != -99){
                            canvas.drawCircle(locx/sampleSize, locy/sampleSize, 5,rectPaint);
                        }
                    }

                    if(event == EventType.Scroll_Up_Event || event ==  EventType.Scroll_Left_Event ||
                            event ==  EventType.Scroll_Right_Event|| event ==  EventType.Scroll_Down_Event){
                        int startX = -99, startY = -99, endX = -99, endY = -99;
                        if(startPoint != null){
                            startX = startPoint.x;
                            startY = startPoint.y;
                        }
                        if(endPoint != null){
                            endX = endPoint.x;
                            endY = endPoint.y;
                        }
                        // A swipe line is drawn only when both the start and the end point were
                        // supplied.
                        if(startX != -99 && startY != -99 && endX != -99 && endY != -99){
                            startX /= sampleSize; startY /= sampleSize;
                            endX /= sampleSize; endY /= sampleSize;
                            canvas.drawLine(startX, startY,endX, endY, rectPaint);
                            // Up and left swipes mark their start point with a dot; down and right
                            // swipes mark their end point.
                            if(event == EventType.Scroll_Up_Event || event ==  EventType.Scroll_Left_Event){
                                canvas.drawCircle(startX, startY, 5,rectPaint);
                            }else {
                                canvas.drawCircle(endX, endY, 5,rectPaint);
                            }
                        }
                    }
                }
            }catch (Exception e){screen = null;}
        }

        String imageName = null;
        if(screen != null){
            // An empty or missing session id sends the image to noSessionFolder.
            String sessionId = CommonPrefs.getString("sessionUniqueIDValue", context);
            imageName = saveScreenshot(screen, (sessionId != null && sessionId.length() > 0 ?
                    sessionId : noSessionFolder), event, eventTime);
        }

        // Screen lifecycle events are logged even without a screenshot, using the activity class
        // name as the image name; other events without an image are not recorded at all.
        if(event == EventType.Screen_Create_Event || event ==  EventType.Screen_Pause_Event || event ==  EventType.Screen_Resume_Event){
            if(imageName == null || imageName.length() <= 0){
                imageName = activity.getLocalClassName();
            }
        }
        if(imageName != null && imageName.length() > 0) {
            try {
                boolean canSave = false;
                // Events accumulate as one JSON array string in preferences, and an empty string
                // starts a new array. Keys: et is the label, ti the time in milliseconds, sc the
                // screen, ot/id/tx the target's class, resource entry name and text or progress,
                // ox/oy/ow/oh its scaled bounds, lx/ly and lx1/ly1 the scaled start and end
                // points, and pt the image name.
                String data = CommonPrefs.getString("sessionEventsValue", context);
                JSONArray array = null;
                if(data != null){
                    if (data.length() > 0)
                        array = new JSONArray(data);
                    else
                        array = new JSONArray();

                    JSONObject eventJson = new JSONObject();
                    try {
                        eventJson.put("et", event.toString());
                        eventJson.put("ti", eventTime);
                        if(event == EventType.Screen_Create_Event || event ==  EventType.Screen_Resume_Event ||
                                event ==  EventType.Screen_Pause_Event)
                            eventJson.put("sc", activity.getLocalClassName());
                        if(targetView != null){
                            eventJson.put("ot", targetView.getClass());
                            try {
                                // Views without a resource id make the lookup throw, so the id key
                                // is simply omitted.
                                eventJson.put("id", activity.getResources().getResourceEntryName(targetView.getId()));
                            }catch (Exception e){}
                            try {
                                if (targetView instanceof Button){
                                    eventJson.put("tx", ((Button) targetView).getText().toString());
                                }else if(targetView instanceof SeekBar){
                                    eventJson.put("tx", ((SeekBar) targetView).getProgress());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int location[] = new int[2];
                            targetView.getLocationOnScreen(location);
                            eventJson.put("ox", location[0]/sampleSize); eventJson.put("oy", location[1]/sampleSize);
                            eventJson.put("ow", targetView.getWidth()/sampleSize); eventJson.put("oh", targetView.getHeight()/sampleSize);
                        }
                        if(startPoint != null){
                            eventJson.put("lx", startPoint.x/sampleSize); eventJson.put("ly", startPoint.y/sampleSize);
                        }
                        if(endPoint != null){
                            eventJson.put("lx1", endPoint.x/sampleSize); eventJson.put("ly1", endPoint.y/sampleSize);
                        }
                        eventJson.put("pt", imageName);

                        // Reached only when every put succeeded; a partly filled object is still
                        // added to the array, but the array is then not persisted.
                        canSave = true;
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if(eventJson != null && eventJson.length() > 0)
                        array.put(eventJson);
                }
                DeviceInfo.logDebug("UserInteraction Data : " +array.toString());
                // The whole array is rewritten on every event, so the stored string grows with
                // each recorded event.
                if(array != null  && array.length() > 0 && canSave) {
                    CommonPrefs.putString("sessionEventsValue", array.toString(), context);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Does nothing to the archive without a session id. The zip is a sibling of the session folder
     * named <folder>_<dateTime>.zip, for example screensCaptured/abc_12345.zip. Images from the
     * no-session folder are added first, then the session images, each as a flat entry named after
     * its file and copied in 1 KB chunks. Both folders are then emptied and removed. Only
     * IOException is caught at this level.
     */
    public void archiveSession(Context context, long dateTime){
        try{
            String sessionFolderPath = null;
            String zipFilePath = null;

            String sessionID = CommonPrefs.getString("sessionUniqueIDValue", context);
            if(sessionID != null  && !sessionID.isEmpty()) {
                sessionFolderPath = new File(Environment.getExternalStorageDirectory() + File.separator +
                        "screensCaptured" + File.separator + sessionID).getAbsolutePath();
                zipFilePath = sessionFolderPath+"_"+dateTime+".zip";
            }

            List<File> noScreenSession = new ArrayList<>();
            String noSessionPath = null;
            try {
                File imagesFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "screensCaptured" +
                        File.separator + noSessionFolder);
                noSessionPath = imagesFolder.getAbsolutePath();
                if (imagesFolder.exists()){
                    // listFiles returns null when listing fails; the resulting exception is
                    // swallowed and the list stays empty.
                    noScreenSession.addAll(Arrays.asList(imagesFolder.listFiles()));
                }
            }catch (Exception e){}


            if(sessionFolderPath != null &&  zipFilePath != null ){
                FileOutputStream fos = new FileOutputStream(zipFilePath);
                ZipOutputStream zipOut = new ZipOutputStream(fos);
                zipOut.setLevel(Deflater.BEST_COMPRESSION);
                zipOut.setMethod(Deflater.DEFLATED);

                if(noScreenSession != null && noScreenSession.size() > 0){
                    for (File aFile : noScreenSession) {
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = new FileInputStream(aFile);
                        zipOut.putNextEntry(new ZipEntry(aFile.getName()));
                        int length;
                        while((length = fis.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, length);
                        }
                        zipOut.closeEntry();
                        fis.close();
                    }
                }

                File[] imagesList = new File(sessionFolderPath).listFiles();
                if(imagesList != null && imagesList.length > 0){
                    for (File aFile : imagesList) {
                        byte[] buffer = new byte[1024];
                        FileInputStream fis = new FileInputStream(aFile);
                        zipOut.putNextEntry(new ZipEntry(aFile.getName()));
                        int length;
                        while((length = fis.read(buffer)) > 0) {
                            zipOut.write(buffer, 0, length);
                        }
                        zipOut.closeEntry();
                        fis.close();
                    }
                }
                zipOut.close();
            }
            DeviceInfo.logDebug("VIDEO FILE PATH : "+sessionFolderPath);

            try {
                // The no-session images are deleted only when a zip path exists, so without a
                // session id they stay for a later archive.
                if(noSessionPath != null && zipFilePath != null){
                    File imageFolder = new File(noSessionPath);
                    if(imageFolder.exists() && imageFolder.isDirectory()){
                        String[] children = imageFolder.list();
                        if(children != null && children.length > 0){
                            for (String child: children)
                                new File(imageFolder.getPath(), child).delete();
                        }
                    }
                    // Only direct children are deleted first, and File.delete removes a directory
                    // only once it is empty.
                    imageFolder.delete();
                }
            }catch (Exception e){}


            try {
                if(sessionFolderPath != null){
                    File imagesFolder = new File(sessionFolderPath);
                    if(imagesFolder.exists() && imagesFolder.isDirectory()){
                        String[] children = imagesFolder.list();
                        if(children != null && children.length > 0){
                            for (String child: children)
                                new File(imagesFolder.getPath(), child).delete();
                        }
                    }
                    // Same one-level cleanup as above, applied to the session folder.
                    imagesFolder.delete();
                }
            }catch (Exception e){}

        }catch (IOException e){
        }

    }

    /**
     * Ignores null and duplicates; the lists keep references to the views until stopSession clears
     * them.
     */
    public void maskView(View view){
        try{
            if(view != null && !maskedViews.contains(view))
                maskedViews.add(view);
        }catch (Exception e){}
        try{
            if(view != null && unmaskedViews.contains(view))
                unmaskedViews.remove(view);
        }catch (Exception e){}
    }

    /**
     * The reverse of maskView: the view is removed from maskedViews and added once to
     * unmaskedViews.
     */
    public void unmaskView(View view){
        try{
            if(view != null && maskedViews.contains(view))
                maskedViews.remove(view);
        }catch (Exception e){}
        try{
            if(view != null && !unmaskedViews.contains(view))
                unmaskedViews.add(view);
        }catch (Exception e){}
    }


    /**
     * toString returns the label, which becomes the et value in the event JSON and the suffix of
     * screenshot file names.
     */
    public enum EventType {
        NO_Event("NoEvent"), Screen_Create_Event("ScreenCreated"), Screen_Resume_Event("ScreenResumed"),
        Screen_Pause_Event("ScreenPaused"), Touch_Event("TouchEvent"), Double_Event("DoubleTapEvent"),
        LongPress_Event("LongPressEvent"), Scroll_Up_Event("ScrollUpEvent"), Scroll_Down_Event("ScrollDownEvent"),
        Scroll_Left_Event("ScrollLeftEvent"), Scroll_Right_Event("ScrollRightEvent"), Toast_Event("ToastShownEvent"),
        Alert_Event ("AlertShownEvent"), Keyboard_Show_Event("KeyboardShowEvent"), Keyboard_Hide_Event("KeyboardHideEvent"),
        Text_Focused_Gain_Event("InputFocusedGainEvent"), Text_Focused_Lost_Event("InputFocusedLostEvent"), Text_Editing_Event("InputEditingEvent"), Text_Edited_Event("InputEditedEvent"),
        Key_Back_Event("KeyBackEvent"), View_Select_Event("ViewSelectEvent"), App_Foregrounnd_Event("AppForegroundEvent"), App_Backgrounnd_Event("AppBackgroundEvent");

        private String label;
        EventType ( String lb )
        {
            label = lb;
        }
        @Override
        public String toString ()
        {
            return label;
        }
    }

    /**
     * sampleSize is passed to BitmapFactory as inSampleSize, dividing each dimension, and
     * jpegQuality (0 to 100) sets the first encode; captureBitmap skips re-encoding for None.
     */
    enum ImageQuality {
        None(1, 100), Low(2, 75), Mid(4, 50),
        High(8, 25), Highest(16, 10), Extreme(32, 1);
        ImageQuality(int sampleSize, int jpegQuality) {
            this.sampleSize = sampleSize;
            this.jpegQuality = jpegQuality;
        }
        private int sampleSize = 0;
        private int jpegQuality = 0;
        int getSampleSize() {
            return sampleSize;
        }
        int getJpegQuality() {
            return jpegQuality;
        }
    }



}
