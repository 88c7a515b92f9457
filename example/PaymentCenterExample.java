// The library's example: calls PaymentCenter.paymentCenter with a request taken from its
// arguments (url, appId, secret key, then key=value pairs) and prints the result map.
import com.norsavan.paycenter.PaymentCenter;

import java.util.HashMap;
import java.util.Map;

public class PaymentCenterExample {
    public static void main(String[] args) throws Exception {
        Map<String, Object> reqMap = new HashMap<>();
        for (int i = 3; i < args.length; i++) {
            String[] kv = args[i].split("=", 2);
            reqMap.put(kv[0], kv[1]);
        }
        System.out.println(PaymentCenter.paymentCenter(reqMap, args[0], args[1], args[2]));
    }
}
