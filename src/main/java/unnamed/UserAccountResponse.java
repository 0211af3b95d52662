package unnamed;

import com.google.gson.Gson;
import com.renlalio.data.UserAccountList;

import java.nio.charset.StandardCharsets;

/**
 * The user account response. Layout: kind short at 0 (1 answered), option short at 2, account
 * count int at 4, cache key int at 8, and for option 2 the account list as JSON from 12 on.
 */
public class UserAccountResponse extends Message
                                 implements Message.MessagePayload
{
    public UserAccountResponse(byte[] data)
    {
        super(MessageCode.USER_ACCOUNTS, data);
    }

    public int getKind()
    {
        return getShort(0);
    }

    public short getOption()
    {
        return (short)getShort(2);
    }

    public int getCount()
    {
        return getInt(4);
    }

    public Integer getAccountKey()
    {
        return getInt(8);
    }

    public UserAccountList getAccountList()
    {
        String json = new String(getBytes(12, getPayloadSize() - 12), StandardCharsets.UTF_8);
        return new Gson().fromJson(json, UserAccountList.class);
    }
}
