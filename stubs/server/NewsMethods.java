/*
 * 后端替身（代替应用服务端的 API/Nuzad/RestServer）里医生消息页（BabyNewsFragment）的方法：
 * Chat.PageDoctorStaging（size、page、doctorid）分页列出与该医生绑定的妈妈（后绑定的在前），每行是
 * BindBabyGroup 的字段；NewsCount/UnreadCount 为 0（本替身不记未读聊天数）。
 */
package server;

import com.google.gson.JsonObject;

import server.RestMethods.Call;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class NewsMethods {

    private NewsMethods() {
    }

    static void register() {
        RestMethods.put("Chat.PageDoctorStaging", new RestMethods.Method() {
            @Override
            public JsonObject call(Call c) {
                Store.Account d = c.doctor("doctorid");
                if (d == null) {
                    return RestMethods.fail("医生不存在");
                }
                List<JsonObject> rows = new ArrayList<JsonObject>();
                for (Store.Binding b : c.mStore.bindingsOfDoctor(d.mId)) {
                    Store.Account m = c.mStore.accountById(b.mUserId, 0);
                    if (m == null) {
                        continue;
                    }
                    JsonObject o = new JsonObject();
                    o.addProperty("UserInfoId", m.mId);
                    o.addProperty("BabyInfoId", b.mBabyId);
                    o.addProperty("Name", m.mUser.Name);
                    o.addProperty("MobilePhone", m.mMobile);
                    o.addProperty("NiceName", m.mBaby == null ? "" : m.mBaby.NiceName);
                    o.addProperty("Birthday", m.mBaby == null ? "" : m.mBaby.Birthday);
                    o.addProperty("ClientNumber", m.mClientNumber);
                    o.addProperty("NewsCount", 0);
                    o.addProperty("UnreadCount", 0);
                    o.addProperty("IsStar", b.mStar ? 1 : 0);
                    rows.add(o);
                }
                Collections.reverse(rows);
                return RecordMethods.page(rows, c.intArg("page", 1), c.intArg("size", 30), "DoctorStaging");
            }
        });
    }
}
