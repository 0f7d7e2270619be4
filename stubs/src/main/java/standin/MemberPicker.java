// Stand-in host part: the platform's picker of certification-group members (the F7 list of tdcs_certmemberentry
// that a plugin takes back through a close callback). It returns the picked member rows as the picker's map.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

final class MemberPicker {

    private MemberPicker() {
    }

    /**
     * {"btn": "btnok", "pkIds": member ids, "employee": [members that are employees: employee, empLoyeeName,
     * empLoyeeNum, entryid], "ctteeper": [the others: ctteeper, ctteeperName, ctteeperNum, entryid, ctteeperEmpId,
     * ctteeperBosUserId], "allMembers": [each: employeeId, employee (the committee member's employee), ctteeper,
     * ctteeperBosUserId, entryid, memberName]}; ids as text, null when there is none.
     */
    static Map<String, Object> returned(ListSelectedRowCollection picked) {
        List<Map<String, String>> employees = new ArrayList<>();
        List<Map<String, String>> ctteepers = new ArrayList<>();
        List<Map<String, String>> all = new ArrayList<>();
        for (Object pk : picked.getPrimaryKeyValues()) {
            DynamicObject member = Store.load("tdcs_certmemberentry", pk);
            String entryId = String.valueOf(pk);
            if ("1".equals(member.getString("isemp"))) {
                employees.add(map("employee", id(member, "employee.id"), "empLoyeeName", member.getString("membername"),
                        "empLoyeeNum", member.getString("membernumber"), "entryid", entryId));
            } else {
                ctteepers.add(map("ctteeper", id(member, "ctteeper.id"), "ctteeperName", member.getString("membername"),
                        "ctteeperNum", member.getString("membernumber"), "entryid", entryId,
                        "ctteeperEmpId", id(member, "ctteeper.employee.id"), "ctteeperBosUserId", id(member, "ctteeper.bosuser.id")));
            }
            all.add(map("employeeId", id(member, "employee.id"), "employee", id(member, "ctteeper.employee.id"),
                    "ctteeper", id(member, "ctteeper.id"), "ctteeperBosUserId", id(member, "ctteeper.bosuser.id"),
                    "entryid", entryId, "memberName", member.getString("membername")));
        }
        Map<String, Object> returned = new HashMap<>();
        returned.put("btn", "btnok");
        returned.put("pkIds", picked.getPrimaryKeyValues());
        returned.put("employee", employees);
        returned.put("ctteeper", ctteepers);
        returned.put("allMembers", all);
        return returned;
    }

    private static String id(DynamicObject member, String path) {
        long id = member.getLong(path);
        return id == 0 ? null : String.valueOf(id);
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
