/*
 * Composes a feedback message with a subject, a body and an optional image, and posts it as a
 * multipart request through RestAPI. Factory methods can preset a message being replied to or a
 * link to share; onCreateView maps the annotated views, creates the API once and prefills the
 * fields. Text edits, image changes and a successful send each post OnInvalidateMenu so the host
 * rebuilds the menu via createOptionMenu, which reads hasImage, isEmptyMessage and isMessageSend.
 * The image is picked through an activity started by the host activity, with the result passed
 * back to activityResult. Upload progress and the outcome are reported on the EventBus.
 */
package ru.ralrovik.app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.greenrobot.event.EventBus;

import java.io.File;

import ru.ralrovik.app.MainActivity;
import ru.ralrovik.app.R;
import ru.ralrovik.app.annotation.AnnotationItemMapper;
import ru.ralrovik.app.annotation.MapOnClick;
import ru.ralrovik.app.annotation.MapToView;
import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.api.Entity.MessageEntity;
import ru.ralrovik.app.api.Entity.PostMessageResponse;
import ru.ralrovik.app.api.HttpPostMultiPartAsyncTask;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.events.OnInvalidateMenu;
import ru.ralrovik.app.events.ProgressEvent;
import ru.ralrovik.app.events.ShowImageDialogEvent;
import ru.ralrovik.app.events.ShowMessageSendDialog;
import ru.ralrovik.app.events.ShowToastEvent;
import ru.ralrovik.app.interfaces.HelperFragmentInterface;
import ru.ralrovik.app.interfaces.SupportOnActivityResultInterface;
import ru.ralrovik.app.interfaces.SupportOptionMenuInterface;
import ru.ralrovik.app.utils.DialogRequests;
import ru.ralrovik.app.utils.Flurry;
import ru.ralrovik.app.utils.UIHelper;

public class FeedBackFragment extends Fragment implements SupportOptionMenuInterface,
                                                          SupportOnActivityResultInterface,
                                                          HelperFragmentInterface

                                                    {


    @MapToView( resId = R.id.themeET )
    private EditText themeET;

    @MapToView( resId = R.id.messageET )
    private EditText messageET;


    @MapToView(resId=R.id.feed_change_img)
    private Button changePhoto;

    @MapToView(resId=R.id.feed_view_img)
    private Button viewPhoto;

    @MapToView(resId=R.id.feed_delete_img)
    private Button deletePhoto;

    @MapToView(resId=R.id.image)
    private ImageView image  ;

    @MapToView(resId=R.id.imageContainer)
    private LinearLayout imageContainer ;

    @MapToView(resId=R.id.rootView)
    private View rootView ;

    /**
     * Created only when still null, so it survives the view being recreated while the fragment
     * instance lives.
     */
    private RestAPI api  = null;

    /**
     * hasImage and photoPath change together: an empty path means no image is attached.
     * activityResult sets them, and callImageDelete clears them.
     */
    private boolean hasImage = false;
    private String photoPath = "";
    /**
     * When set, the message is a reply: its title prefills the subject and its mid is sent with
     * the post.
     */
    private MessageEntity message = null;

    public static FeedBackFragment newInstance( MessageEntity message )
    {
        Flurry.getInstance().show_feedBack();
        FeedBackFragment fragment  = new FeedBackFragment();
        // The message is kept in a field, not in the arguments Bundle, which stays empty.
        fragment.setMessage( message );
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

 public static FeedBackFragment newInstance()
 {
     Flurry.getInstance().show_feedBack();
     FeedBackFragment fragment  = new FeedBackFragment();
     Bundle args = new Bundle();
     fragment.setArguments(args);
     return fragment;
 }
    /**
     * When set, onCreateView fills the subject with the share-link text and the body with this
     * URL.
     */
    private String urlToSend ;

    public static FeedBackFragment newInstance(String url)
    {
        Flurry.getInstance().show_feedBack();
        FeedBackFragment fragment  = new FeedBackFragment();
        fragment.setUrlToSend( url);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set after a successful post; from then on createOptionMenu adds no items.
     */
    private boolean isMessageSend ;

    public void setUrlToSend(String urlToSend) {
        this.urlToSend = urlToSend;



    }
    public void setMessage(MessageEntity message) {
        this.message = message;
    }


    @Override
    public boolean handleMenuAction(int itemId) {
        boolean  result = true;
         // The send item also calls this when it shows the disabled icon; onPostMessage itself
         // ignores an empty message.
         if( itemId == MainActivity.SEND_MENU_ID){
             onPostMessage();
         }
         else if( itemId == MainActivity.ADD_PHOTO_MENU_ID )
         {
             onImageSelectorShow();
         }
         else
             result = false;

        return result ;
    }

    private boolean isEmptyMessage()
    {
        // A message is empty only when both fields are empty and no image is attached. Whitespace
        // counts as content.
        return themeET.getText().toString().isEmpty() &&
                messageET.getText().toString().isEmpty() &&
                !hasImage;
    }

    @Override
        public void createOptionMenu(Menu menu) {
                if( !isMessageSend )
                {
                    // The add-photo item is hidden once an image is attached. The send item is
                    // always present, but it uses the disabled icon for an empty message.
                    if( !hasImage )
                        menu.add(0,MainActivity.ADD_PHOTO_MENU_ID,0,R.string.add_photo).setIcon(R.drawable.ic_attach).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

                    if(isEmptyMessage())
                        menu.add(0,MainActivity.SEND_MENU_ID,0,R.string.send_message).setIcon(R.drawable.ic_send_disabled).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                    else
                        menu.add(0,MainActivity.SEND_MENU_ID,0,R.string.send_message).setIcon(R.drawable.ic_send).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                }

    }

    @MapOnClick(resId=R.id.feed_delete_img)
    private void onRemoveImage()
    {
        // Asks, through the EventBus, for a confirmation dialog and does not touch the image here.
        // It differs from onChangeImage only in its texts and its last argument, 0 here and 1
        // there.
        EventBus.getDefault().post(new ShowImageDialogEvent( getString( R.string.image_delete),getString(R.string.events_dialog_button5),0    ));

    }

    @MapOnClick(resId=R.id.feed_change_img)
    private void onChangeImage()
    {


        EventBus.getDefault().post(new ShowImageDialogEvent( getString( R.string.image_change),getString(R.string.events_dialog_button4),1    ));
    }


    @MapOnClick(resId=R.id.feed_view_img)
    private void onViewImage()
    {
        Uri uri = Uri.fromFile(new File(photoPath)) ;



        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);

        intent.setDataAndType(uri, "image/*");
        startActivity(intent);
    }

    private void  onPostMessage(){
            // Does nothing for an empty message, so tapping the disabled send item has no effect.
            if (!isEmptyMessage()) {
                // post message
                UIHelper.hideSoftwareKeyboard(getActivity(),themeET);

                File image =null;
                // An empty path means no file part is sent.
                if( !photoPath.equals("")  )
                    image = new File(photoPath);



                 String mid = null;
                 if(message!=null) mid =( message.getMid());
                // Only the body, image, reply mid and subject vary. "3" and the null arguments are
                // fixed for every post from this screen.
                HttpPostMultiPartAsyncTask task = api.postMessage( AuthSession.getInstance().getDeviceToken(),
                                                                   "3",
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   messageET.getText().toString(),
                                                                   image ,
                                                                   null,
                                                                   mid ,
                        themeET.getText().toString()
                        );

             // Analytics logs the mid for a reply and the subject for a new message.
             if( mid!=null )
                      Flurry.getInstance().send_responseMessageItem(mid );
             else
                      Flurry.getInstance().send_message(themeET.getText().toString());

                // When no task comes back, no progress is reported, and only the listener
                // callbacks will clear the progress state.
                if( task!=null ) {
                    task.setDataUploadProgressListener (new HttpPostMultiPartAsyncTask.DataUploadProgressListener() {
                        // Starts at -1 so the first report is always posted. Repeated values are
                        // skipped.
                        int lastProgress = -1;

                        @Override
                        public void onProgress(int progress) {
                            if( lastProgress != progress  ) {

                                // Values up to 99 show progress and anything above hides it. For
                                // example, the reports 40, 40 and 100 post two events: progress at
                                // 40 and then hide.
                                if( progress <=99 )
                                   EventBus.getDefault().post(new ProgressEvent(true,progress));
                                else
                                   EventBus.getDefault().post(new ProgressEvent(false)  );

                                lastProgress = progress;
                            }
                        }
                    });
                }

            }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(R.layout.fragment_feed_back, container, false);

        // Must run before any annotated field is used below.
        AnnotationItemMapper.findAndMapAllItems(v,this);

        if( api == null ) {
            api = new RestAPI(new ResponseListener() {
                @Override
                public void onError(String errorMessage) {
                    super.onError(errorMessage);
                    EventBus.getDefault().post(new ShowToastEvent(errorMessage));
                    EventBus.getDefault().post(new ProgressEvent(false)  );
                }

                @Override
                public void onPostMessage(PostMessageResponse pmr) {
                    super.onPostMessage(pmr);
                    EventBus.getDefault().post(new ProgressEvent(false)  );
                    // isHasError comes from the ResponseListener base; only an answer without an
                    // error marks the message as sent and shows the thanks dialog.
                    if (!isHasError()) {

                        isMessageSend =true;
                        EventBus.getDefault().post(new OnInvalidateMenu());
                        EventBus.getDefault().post(
                                new ShowMessageSendDialog(
                                        getString(R.string.thanks_for_message_we_will_response_soon)
                                )

                        );

                    }
                }
            }, getActivity().getApplicationContext());

        }
        // A reply prefills the subject with the original title; a shared URL, checked next,
        // overwrites the subject when set.
        if( message!=null )
            themeET.setText( message.getTitle() );
        if(urlToSend!=null)
        {
            themeET.setText(getString(R.string.share_link_theme));
            messageET.setText(urlToSend);
        }

        themeET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each edit posts OnInvalidateMenu so that the send icon switches between its
                // enabled and disabled forms.
                EventBus.getDefault().post(new OnInvalidateMenu());
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        messageET.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                EventBus.getDefault().post(new OnInvalidateMenu());
            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });


        return v;
    }

    /**
     * Clears the text and the reply target. onRemoveImage then only posts the delete-confirmation
     * dialog, so the image stays attached until that dialog leads to callImageDelete.
     */
    private void cleanEditor()
    {

        themeET.setText("");
        messageET.setText("");
        message = null;


        onRemoveImage();


        UIHelper.hideSoftwareKeyboard(getActivity(),themeET);
    }

    @Override
    public void onResume() {
        super.onResume();

                // A new message focuses the subject; a reply focuses the body, since its subject
                // is already filled.
                if (message==null) {

                UIHelper.showSoftwareKeyboard(getActivity(),themeET);
                themeET.requestFocus();
                }
                else
                {
                    UIHelper.showSoftwareKeyboard(getActivity(),messageET);
                    messageET.requestFocus();
                }

    }
        @Override
        public void onPause() {
                super.onPause();

                // The keyboard is hidden on pause so it does not stay open over the next screen.
                UIHelper.hideSoftwareKeyboard(getActivity(),themeET);
        }


    @Override
    public boolean activityResult(int requestCode, int resultCode, Intent data) {



           // Returns true only when an image was attached.
           boolean result = false;
            // The request code is the one onImageSelectorShow uses. The activity receives the
            // result and forwards it here.
            if(requestCode == DialogRequests.RET_TAKE_PHOTO && resultCode == Activity.RESULT_OK && null != data) {
                try {
                    String filename ;
                    // With no data URI, the result is taken as a camera bitmap in the "data" extra
                    // and saved to a file. Otherwise the content URI is turned into a file path.
                    if( data.getData() == null )
                    {
                        Bitmap bmp  = (Bitmap)data.getExtras().get("data");

                        filename = UIHelper.saveBitmapToFile(bmp);
                    }
                    else
                    {
                        filename =UIHelper.convertMediaUriToPath(getActivity(),data.getData()  );
                    }
                    // An empty filename, or any exception in this block, shows a toast and leaves
                    // the current image unchanged.
                    if( filename.equals("")){
                        EventBus.getDefault().post(new ShowToastEvent("Изображение не выбрано"));
                    }
                    else
                    {
                        photoPath = filename;
                        imageContainer.setVisibility(View.VISIBLE);
                        UIHelper.setFullImageFromFilePath(filename,image);
                        hasImage =  true;
                        EventBus.getDefault().post(new OnInvalidateMenu());
                        result = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    EventBus.getDefault().post(new ShowToastEvent("Изображение не выбрано"));
                }
            }
        return result;

    }

    private void onImageSelectorShow() {

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        Intent intent = new Intent();

        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);

        Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.setType("image/*");

        String pickTitle = "Select Image";
        Intent chooserIntent = Intent.createChooser(intent, pickTitle);


        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{galleryIntent,takePictureIntent});
        // for front camera
        chooserIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // resolve activity for chooserIntent
        if (chooserIntent.resolveActivity(getActivity().getPackageManager()) != null)
            getActivity().startActivityForResult(chooserIntent, DialogRequests.RET_TAKE_PHOTO);
    }


    @Override
    public String getTitle() {
        return this.getString(R.string.action_messages_new_title);
    }

    public void callImageChooser() {
        // Hides the keyboard before the chooser opens; otherwise it is the same as the add-photo
        // menu action.
        UIHelper.hideSoftwareKeyboard(getActivity(),themeET);
        onImageSelectorShow();
    }

    public void callImageDelete() {
        // Resets the preview to the placeholder, hides the image area and clears photoPath and
        // hasImage. The file on disk is left in place.
        image.setImageResource(R.drawable.placeholder_1280x380);
        imageContainer.setVisibility(View.GONE);
        photoPath="";
        hasImage=false;
        EventBus.getDefault().post(new OnInvalidateMenu());

    }
}
