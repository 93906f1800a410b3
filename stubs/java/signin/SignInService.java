package signin;

import com.tuita.sdk.TuitaSession;
import com.veldania.priritor.module.User;
import com.veldania.priritor.utils.UserManager;

import java.util.UUID;

// Stand-in for the sign-in service: signs the given user in and opens an IM session for it.
public class SignInService {
	public static void signIn(long userId, String image) {
		UserManager.getInstance().setUser(new User(userId, image));
		TuitaSession.token = UUID.randomUUID().toString();
	}
}
