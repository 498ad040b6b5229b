/*
 * Runs a settings screen with two pages, an edit page and a help page, in a pager whose swiping is
 * turned off, so only the two header labels switch pages, through selectTab. The edit page's
 * listener calls chooseImage, which offers the gallery or the camera; both start an activity for
 * result through the hosting activity, and the camera path records the target file in
 * imageFileToUpload and imageToUploadUri. setImage uses those fields: it checks storage
 * permission, turns a stored uri into a file, asks the server for upload parameters, and uploads
 * the file to S3 under the returned key. When the upload completes it saves the image address
 * through ProfileManager and reloads the edit page.
 */
package com.zenmerel.gthx.profile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.zenmerel.gthx.R;
import com.zenmerel.gthx.global.ViewPagerFragmentAdapter;
import com.zenmerel.gthx.main.MainActivity;
import com.zenmerel.gthx.managers.AmazonS3Manager;
import com.zenmerel.gthx.managers.ApiManager;
import com.zenmerel.gthx.managers.ContentManager;
import com.zenmerel.gthx.managers.ProfileManager;
import com.zenmerel.gthx.models.ApiError;
import com.zenmerel.gthx.models.S3Presigned;
import com.zenmerel.gthx.utils.ErrorMessageUtil;
import com.zenmerel.gthx.utils.ImageFilePath;
import com.zenmerel.gthx.views.CustomViewPager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileSettingsFragment extends Fragment {

    private ImageView backImageView;
    private TextView editProfileTextView;
    private TextView helpTextView;
    private CustomViewPager viewPager;
    /**
     * Index 0 holds the edit page and index 1 the help page; selectTab's indices and the casts of
     * fragments[0] to ProfileSettingsEditFragment depend on this order.
     */
    private Fragment[] fragments;
    private ViewPagerFragmentAdapter fragmentAdapter;

    /**
     * The two request codes tell onRequestPermissionsResult whether to resume the upload or the
     * camera.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_PERMISSION=1003;
    private static final int REQUEST_CAMERA_PERMISSION=1004;
    /**
     * Set by openCamera to a FileProvider uri, or by setImage(Uri); when it is non-null, setImage
     * turns it into a file path before uploading.
     */
    private Uri imageToUploadUri;
    /**
     * The file that setImage hands to the S3 upload; openCamera creates it, and setImage replaces
     * it when a uri resolves to a path.
     */
    private File imageFileToUpload;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base Fragment normally returns no view here, so the layout is inflated as a
        // fallback.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.profile_settings_fragment, container, false);
        }

        backImageView = (ImageView) view.findViewById(R.id.backImageView);
        editProfileTextView = (TextView) view.findViewById(R.id.editProfileTextView);
        helpTextView = (TextView) view.findViewById(R.id.helpTextView);
        viewPager = (CustomViewPager) view.findViewById(R.id.viewPager);

        fragments = new Fragment[2];
        fragments[0] = new ProfileSettingsEditFragment();
        fragments[1] = new ProfileSettingsHelpFragment();
        fragmentAdapter = new ViewPagerFragmentAdapter(getChildFragmentManager(), fragments, null);
        viewPager.setAdapter(fragmentAdapter);
        // With paging off, the pager changes pages only through selectTab; an offscreen limit
        // equal to the page count keeps both pages alive, so the edit page can still receive
        // showUploadingImage and loadData calls while the help page is shown.
        viewPager.setPagingEnabled(false);
        viewPager.setOffscreenPageLimit(fragments.length);

        ((ProfileSettingsEditFragment) fragments[0]).setProfileSettingsEditFragmentListener(new ProfileSettingsEditFragment.ProfileSettingsEditFragmentListener() {
            @Override
            public void editPictureOnClick() {
                chooseImage();
            }
        });

        // Starts on the edit page and highlights its label.
        selectTab(0);

        setOnClicks();

        // Keeps the soft keyboard hidden while this screen is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // For the storage request, each returned permission is checked, and setImage runs again
        // only when READ_EXTERNAL_STORAGE is granted; that call uses the uri stored before the
        // request.
        if(requestCode == REQUEST_EXTERNAL_STORAGE_PERMISSION){
            for(int i=0;i<permissions.length;i++){
                if(permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[i] == PackageManager.PERMISSION_GRANTED){
                     setImage();
                }
            }
        }
        // Only CAMERA is requested with this code, so only the first result is checked, and
        // openCamera runs when it is granted.
        if(requestCode == REQUEST_CAMERA_PERMISSION){
            // an interrupted request delivers empty results
            if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
                openCamera();
            }
        }

    }

    private void setOnClicks() {
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        editProfileTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(0);
            }
        });

        helpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(1);
            }
        });
    }

    /**
     * Both labels are first reset to orange and unselected, and then the chosen one is
     * highlighted. For example, selectTab(1) makes the help label white and selected and moves the
     * pager to page 1. An index other than 0 or 1 leaves both labels plain but still passes that
     * index to the pager.
     */
    private void selectTab(int index) {
        editProfileTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorOrange));
        editProfileTextView.setSelected(false);

        helpTextView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorOrange));
        helpTextView.setSelected(false);

        if (index == 0) {
            // 0xffffffff is opaque white in ARGB.
            editProfileTextView.setTextColor(0xffffffff);
            editProfileTextView.setSelected(true);
        } else if (index == 1) {
            helpTextView.setTextColor(0xffffffff);
            helpTextView.setSelected(true);
        }

        viewPager.setCurrentItem(index, true);
    }

    public void chooseImage() {
        // The switch below matches on these exact strings, so a label changed here must also
        // change in its case.
        final String[] options = {"Take photo", "Select from Library"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add a profile photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (options[i]) {
                    case "Select from Library":
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        // Starting from the activity means the picked image comes back to the
                        // activity's result handler under MainActivity's request code, not to this
                        // fragment.
                        getActivity().startActivityForResult(Intent.createChooser(intent, "Select Picture"), MainActivity.REQUEST_IMAGE_FROM_GALLERY_PROFILE_SETTINGS);
                        break;

                    case "Take photo":
                        boolean canUseCamera = false;
                        // Runtime permission checks apply from API 23 (M) on; on older versions
                        // the camera permission is granted at install, so the camera opens at
                        // once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (ContextCompat.checkSelfPermission(getActivity(),
                                    Manifest.permission.CAMERA)
                                    != PackageManager.PERMISSION_GRANTED) {
                                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                                    Toast.makeText(getActivity(), "No Permission to use the Camera services", Toast.LENGTH_SHORT).show();
                                }
                                // When the permission is missing, canUseCamera stays false; the
                                // camera opens later from onRequestPermissionsResult if the user
                                // grants it.
                                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                            } else {
                                canUseCamera = true;
                            }
                        } else {
                            canUseCamera = true;
                        }
                        if (canUseCamera == true) {
                            openCamera();
                        }
                        break;

                    default:
                        break;
                }
            }
        });

        builder.show();
    }

    public void openCamera() {

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The current time in milliseconds is the temp file prefix, and createTempFile adds its
        // own digits and the ".jpg" suffix.
        String fileName = "" + System.currentTimeMillis();


        // App-specific external pictures directory; no storage permission is needed to write
        // there.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        try {
            imageFileToUpload = File.createTempFile(
                    fileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );

            // The authority string must match the FileProvider declared for the app; the resulting
            // content uri is passed as EXTRA_OUTPUT so that the camera app writes the full photo
            // into imageFileToUpload.
            imageToUploadUri = FileProvider.getUriForFile(getActivity(), "co.gthx.fileprovider", imageFileToUpload);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageToUploadUri);

            // The capture activity starts only if some app can handle the intent.
            if (cameraIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                getActivity().startActivityForResult(cameraIntent, MainActivity.REQUEST_IMAGE_CAPTURE_PROFILE_SETTINGS);
            }

        } catch (Exception e) {
            // Any failure while creating the file or the uri ends in a generic error toast, and no
            // camera is started.
            Toast.makeText(getActivity(), ErrorMessageUtil.UNKNOWN_ERROR, Toast.LENGTH_SHORT).show();
        }
    }

    public void setImage() {

        // Without read permission, the permission is requested and the method returns; the upload
        // resumes from onRequestPermissionsResult once it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)

                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_STORAGE_PERMISSION);

            return;
        }
        // A stored uri is turned into a filesystem path by ImageFilePath; a null path or an
        // exception abandons the upload before the uploading state is shown.
        if(imageToUploadUri != null) {

            File file = null;
            try {
                String path = ImageFilePath.getPath(getActivity(), imageToUploadUri);
                if(path==null){return;}
                file = new File(path);
            }catch (Exception e){
                return;
            }

            imageFileToUpload = file;
        }
        ((ProfileSettingsEditFragment) fragments[0]).showUploadingImage();

        // The server returns presigned parameters for the "profile_image" kind; the parsed
        // S3Presigned key becomes both the S3 object key and the end of the saved image address.
        ContentManager.INSTANCE.getPresignedParameters("profile_image", new ApiManager.ApiListener() {
            @Override
            public void failed(ApiError e, VolleyError volleyError) {

            }

            @Override
            public void success(JSONObject jsonObject, JSONArray jsonArray) {

                final S3Presigned s3Presigned = new Gson().fromJson(jsonObject.toString(), S3Presigned.class);

                TransferUtility transferUtility = AmazonS3Manager.INSTANCE.getTransferUtility(getActivity());
                // TransferUtility uploads the local file under that key and reports its progress
                // through the observer.
                TransferObserver transferObserver = transferUtility.upload(s3Presigned.key, imageFileToUpload);

                transferObserver.setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int i, TransferState transferState) {
                        // The user's imageKey is built from a fixed bucket address plus the key,
                        // and this happens on every state change.
                        ProfileManager.INSTANCE.getCurrentUser().imageKey = "https://s3.amazonaws.com/example-bucket/" + s3Presigned.key;
                        if (transferState == TransferState.COMPLETED) {

                            // Each completed upload stores a new timestamp, so the cache key
                            // differs from the one before.
                            ProfileManager.INSTANCE.setProfileCacheImageKey("" + System.currentTimeMillis());

                            // Only the image argument is non-null, which appears to limit this
                            // update to the picture; on success the edit page reloads its data to
                            // show the new image.
                            ProfileManager.INSTANCE.updateSettings(null, null, null, ProfileManager.INSTANCE.getCurrentUser().imageKey, null, null, null, null, new ApiManager.ApiListener() {
                                @Override
                                public void failed(ApiError e, VolleyError volleyError) {

                                }

                                @Override
                                public void success(JSONObject jsonObject, JSONArray jsonArray) {
                                    ((ProfileSettingsEditFragment) fragments[0]).loadData();
                                }
                            });
                        }
                    }

                    @Override
                    public void onProgressChanged(int i, long l, long l1) {

                    }

                    @Override
                    public void onError(int i, Exception e) {

                    }
                });
            }
        });

    }

    /**
     * Entry point for an image picked elsewhere: it stores the uri and then runs the permission
     * check and upload flow above.
     */
    public void setImage(Uri imageUri){
        this.imageToUploadUri = imageUri;
        setImage();
    }

}
