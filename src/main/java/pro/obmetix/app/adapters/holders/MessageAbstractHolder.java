/*
 * Binds one chat message to a row: avatar, name, company, four rating counts, send time and an
 * optional date group header. The constructor finds the views and wires three behaviours to the
 * listener. Tapping the profile area reports the user id; a pre-draw check shows a dots strip when
 * the body is taller than a set maximum; tapping that strip asks for the full message. config
 * fills the views and stores the message and user id that those click handlers read, so clicks
 * made before config report user -1 or a null message.
 */
package pro.obmetix.app.adapters.holders;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;

import pro.obmetix.app.R;
import pro.obmetix.app.adapters.holders.interfaces.MessageAdapterInteractionListener;
import pro.obmetix.app.exceptions.NoDataException;
import pro.obmetix.app.objects.RoomUser;
import pro.obmetix.app.objects.ServerMessage;
import pro.obmetix.app.objects.UserRating;
import pro.obmetix.app.views.CustomTextView;
import pro.obmetix.app.views.ObmeTixImage;

public abstract class MessageAbstractHolder {
    /**
     * Pixel height above which the message body counts as cut off and the dots are shown.
     */
    private int maxViewHeight;
    private RelativeLayout bodyLayout;
    private LinearLayout continueDotsStub;
    protected Resources res;
    protected ObmeTixImage messageAvatar;
    protected CustomTextView messageFullName, messageJob, positiveMark, negativeMark, thanksMark, trustMark, messageTime;
    protected ServerMessage serverMessage;
    protected MessageAdapterInteractionListener listener;
    private CustomTextView dateGroupName;
    private int userID;
    public MessageAbstractHolder(View v, Resources res, MessageAdapterInteractionListener listener) {
        if (v == null) {
            throw new NullPointerException("Provide a non null view");
        }

        this.listener = listener;
        this.res = res;
        maxViewHeight = res.getDimensionPixelSize(R.dimen.Chat_View_Max_Height);
        userID = -1;

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.chatMessageProfileInfo);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUserClicked(userID);
            }
        });

        //Dots bellow message to indicate that there is more text, hidden due to text length bigger then screen
        bodyLayout = (RelativeLayout) v.findViewById(R.id.bodyMessageRL);
        bodyLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Runs before every draw of the body, so the dots follow the measured height of
                // whichever message the recycled row currently shows; with no stub the check does
                // nothing.
                if (continueDotsStub != null) {
                    if (bodyLayout.getMeasuredHeight() > maxViewHeight)
                        continueDotsStub.setVisibility(View.VISIBLE);
                    else
                        continueDotsStub.setVisibility(View.GONE);
                }
                // Returning true lets the current draw go ahead.
                return true;
            }
        });

        ViewStub stub = (ViewStub) bodyLayout.findViewById(R.id.languagesStub);
        if (stub != null) {
            // Inflated once per holder; after that the strip is only shown or hidden.
            continueDotsStub = (LinearLayout) stub.inflate();
            continueDotsStub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forwards the message bound by the latest config, and only while the strip is
                    // visible.
                    if (continueDotsStub.getVisibility() == View.VISIBLE)
                        listener.onShowFullMessageClicked(serverMessage);
                }
            });
        }

        messageAvatar = (ObmeTixImage) v.findViewById(R.id.messageListItemAvatar);
        messageAvatar.setImageDownloadListener(listener);

        messageFullName = (CustomTextView) v.findViewById(R.id.chatMessageFullName);
        messageJob = (CustomTextView) v.findViewById(R.id.chatMessageAditionalInfo);
        positiveMark = (CustomTextView) v.findViewById(R.id.chatMessagePositive);
        negativeMark = (CustomTextView) v.findViewById(R.id.chatMessageNegative);
        thanksMark = (CustomTextView) v.findViewById(R.id.chatMessageThanks);
        trustMark = (CustomTextView) v.findViewById(R.id.chatMessageTrust);
        messageTime = (CustomTextView) v.findViewById(R.id.chatMessageMessageTime);

        dateGroupName = (CustomTextView) v.findViewById(R.id.chatMessageDateGroupName);
    }

    public void config(ServerMessage message) throws NoDataException {
        if (message == null) {
            throw new NoDataException("No Message Data");
        }
        serverMessage = message;

        if (messageTime != null) {
            // The pattern prints hours and minutes, then day, month and year after a bar, in the
            // default locale and time zone; a new formatter is built on each bind.
            SimpleDateFormat curFormater = new SimpleDateFormat("HH:mm | dd.MM.yyyy");
            String timeText = curFormater.format(serverMessage.getCreatedDate());
            messageTime.setText(timeText);
        }

        RoomUser user = serverMessage.getUser();
        // The time is already set when this throws, so the row can be left partly filled from this
        // message and partly from an earlier one.
        if (user == null) {
            throw new NoDataException("No User Data");
        }

        userID = user.getUserID();
        messageAvatar.setUser(user);
        messageFullName.setText(user.getUserName());
        messageJob.setText(user.getCompany());

        // Ratings are checked only after the avatar, name and company have been set.
        UserRating ratings = user.getRatings();
        if (ratings == null) {
            throw new NoDataException("No UserRating Data");
        }
        negativeMark.setText(String.valueOf(ratings.getNegativeRating()));
        positiveMark.setText(String.valueOf(ratings.getPositiveRating()));
        thanksMark.setText(String.valueOf(ratings.getThanksRating()));
        trustMark.setText(String.valueOf(ratings.getTrustRating()));
    }

    public void setChatDateGroupVisibility (int visible){
        // Any value other than the three View visibility constants becomes GONE; for example, 5
        // hides the header.
        visible = (visible == View.VISIBLE || visible == View.INVISIBLE ||visible == View.GONE) ? visible : View.GONE;
        dateGroupName.setVisibility(visible);
    }

    public void setDateGroupText (String text){dateGroupName.setText(text);}
}
