package com.lanratec.smartsports.data.history;

/**
 * Plain holder pairing a uniqueCode string with an Integer id; toString prints id as "itemId".
 */
public class UserId {
    public String uniqueCode;

    public Integer id;

    @Override
    public String toString(){
        return "UserId{" +
                "uniqueCode='" + uniqueCode + '\'' +
                ", itemId=" + id +
                '}';
    }
}
