/*
 * Every call builds its response through answer, which holds the lock of the shared StandInCloud
 * while the body runs and marks BasicUserOAuthResponse results success or fail by their final
 * code. Sign-up stores an unconfirmed account and mails it a confirm code; sign-in needs the right
 * passcode and a confirmed account, and gives an auth code that getOAuthToken accepts once in
 * exchange for an access and a refresh token. A refresh mints a new access token and drops the one
 * passed in, keeping the refresh token, and a password reset matches any account by its reset code
 * alone. The device calls bind a registered device to the access token's user through a URI ending
 * in its device id. No API key, app id or client id is checked.
 */
package com.melreza.sdk.auth;

import com.melreza.sdk.auth.request.GetOAuthTokenRequest;
import com.melreza.sdk.auth.request.RefreshTokenRequest;
import com.melreza.sdk.auth.request.UserChangePasswordRequest;
import com.melreza.sdk.auth.request.UserConfirmCodeRequest;
import com.melreza.sdk.auth.request.UserForgotPasswordRequest;
import com.melreza.sdk.auth.request.UserResentCodeRequest;
import com.melreza.sdk.auth.request.UserResetPasswordRequest;
import com.melreza.sdk.auth.request.UserSignInRequest;
import com.melreza.sdk.auth.request.UserSignUpRequest;
import com.melreza.sdk.auth.response.BasicUserOAuthResponse;
import com.melreza.sdk.auth.response.DeviceOAuthCodeResponse;
import com.melreza.sdk.auth.response.GetOAuthTokenResponse;
import com.melreza.sdk.auth.response.RefreshTokenResponse;
import com.melreza.sdk.auth.response.UserSignInResponse;
import com.melreza.sdk.auth.response.UserSignUpResponse;
import com.melreza.sdk.core.api.response.BasicResponse;
import com.melreza.sdk.standin.StandInCloud;

import java.io.IOException;

/**
 * STAND-IN for the vendor's client SDK (not served): the blocking calls of the sign-in service (AUIS)
 * and the OAuth service (AOAS), answered in-process from StandInCloud instead of over HTTP.
 * Answers carry code 200 (0 for a confirmed device binding) or an error code with the service's
 * message "&lt;kind&gt;|l10n:&lt;key&gt;"; a call that throws answers 9998 (I/O failure) or 9999 (anything else).
 */
public class MelreZaAuthApiUtils {

    public static final int OK = 200;
    public static final int DEVICE_BOUND = 0;
    public static final int INVALID_PARAMETER = 400005;
    public static final int RESOURCE_EXISTS = 409001;
    public static final int NETWORK_ERROR = 9998;
    public static final int UNKNOWN_ERROR = 9999;
    private static final String INVALID = "<invalid parameter error>|l10n:";
    private static final String EXISTS = "<resource already exists>|l10n:";

    private interface Body<T> {
        void fill(StandInCloud cloud, T response) throws Exception;
    }

    private final String baseUrl;

    private MelreZaAuthApiUtils(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static MelreZaAuthApiUtils getInstance(String baseUrl) {
        return new MelreZaAuthApiUtils(baseUrl);
    }

    private static <T extends BasicResponse> T answer(T response, Body<T> body) {
        StandInCloud cloud = StandInCloud.get();
        try {
            synchronized (cloud) {
                response.setCode(OK);
                body.fill(cloud, response);
            }
        } catch (IOException e) {
            response.setCode(NETWORK_ERROR);
            response.setMessage(e.getMessage());
        } catch (Exception e) {
            response.setCode(UNKNOWN_ERROR);
            response.setMessage(String.valueOf(e));
        }
        if (response instanceof BasicUserOAuthResponse) {
            ((BasicUserOAuthResponse) response).setStatus(response.getCode() == OK ? "success" : "fail");
        }
        return response;
    }

    private static void error(BasicResponse response, int code, String message) {
        response.setCode(code);
        response.setMessage(message);
    }

    private static StandInCloud.Account account(StandInCloud cloud, BasicResponse response, String email) {
        StandInCloud.Account account = email == null ? null : cloud.accounts.get(email);
        if (account == null) error(response, INVALID_PARAMETER, INVALID + "signin.email.invaild");
        return account;
    }

    private static void mailConfirmCode(StandInCloud cloud, StandInCloud.Account account) {
        account.confirmCode = StandInCloud.newCode();
        cloud.mail(account.email, account.confirmCode);
    }

    public UserSignUpResponse userSignUp(String apiKey, final UserSignUpRequest request) {
        return answer(new UserSignUpResponse(), new Body<UserSignUpResponse>() {
            public void fill(StandInCloud cloud, UserSignUpResponse response) {
                String email = request.getEmail();
                if (email == null || !email.contains("@") || request.getPasscode() == null) {
                    error(response, INVALID_PARAMETER, INVALID + "signup.email.invaild");
                } else if (cloud.accounts.containsKey(email)) {
                    error(response, RESOURCE_EXISTS, EXISTS + "signup.email.exists");
                } else {
                    StandInCloud.Account account = cloud.addAccount(email, request.getPasscode());
                    mailConfirmCode(cloud, account);
                    response.setUserid(account.userId);
                    response.setState("unconfirmed");
                }
            }
        });
    }

    public UserSignInResponse userSignIn(String apiKey, final UserSignInRequest request) {
        return answer(new UserSignInResponse(), new Body<UserSignInResponse>() {
            public void fill(StandInCloud cloud, UserSignInResponse response) {
                StandInCloud.Account account = account(cloud, response, request.getEmail());
                if (account == null) return;
                if (!account.password.equals(request.getPasscode())) {
                    error(response, INVALID_PARAMETER, INVALID + "signin.check.password.invaild");
                } else if (!account.confirmed) {
                    error(response, RESOURCE_EXISTS, EXISTS + "signin.confirmcode.exists");
                } else {
                    String authCode = StandInCloud.newId("auth");
                    cloud.authCodes.put(authCode, account.userId);
                    response.setUserid(account.userId);
                    response.setAuthcode(authCode);
                    response.setState(StandInCloud.newId("state"));
                }
            }
        });
    }

    public GetOAuthTokenResponse getOAuthToken(String apiKey, final GetOAuthTokenRequest request) {
        return answer(new GetOAuthTokenResponse(), new Body<GetOAuthTokenResponse>() {
            public void fill(StandInCloud cloud, GetOAuthTokenResponse response) {
                String userId = request.getCode() == null ? null : cloud.authCodes.remove(request.getCode());
                if (userId == null) {
                    error(response, INVALID_PARAMETER, INVALID + "oauth.authcode.invaild");
                    return;
                }
                String accessToken = StandInCloud.newId("access");
                String refreshToken = StandInCloud.newId("refresh");
                cloud.accessTokens.put(accessToken, userId);
                cloud.refreshTokens.put(refreshToken, userId);
                response.setAccessToken(accessToken);
                response.setRefreshToken(refreshToken);
                response.setTokenType("Bearer");
                response.setExpiresIn(3600);
            }
        });
    }

    public RefreshTokenResponse refreshToken(String apiKey, final RefreshTokenRequest request) {
        return answer(new RefreshTokenResponse(), new Body<RefreshTokenResponse>() {
            public void fill(StandInCloud cloud, RefreshTokenResponse response) {
                String userId = request.getRefreshToken() == null ? null : cloud.refreshTokens.get(request.getRefreshToken());
                if (userId == null) {
                    error(response, INVALID_PARAMETER, INVALID + "oauth.refreshtoken.invaild");
                    return;
                }
                if (request.getAccessToken() != null) cloud.accessTokens.remove(request.getAccessToken());
                String accessToken = StandInCloud.newId("access");
                cloud.accessTokens.put(accessToken, userId);
                response.setAccessToken(accessToken);
                response.setTokenType("Bearer");
                response.setExpiresIn(3600);
            }
        });
    }

    public BasicUserOAuthResponse userConfirmCode(String apiKey, final UserConfirmCodeRequest request) {
        return answer(new BasicUserOAuthResponse(), new Body<BasicUserOAuthResponse>() {
            public void fill(StandInCloud cloud, BasicUserOAuthResponse response) {
                StandInCloud.Account account = account(cloud, response, request.getEmail());
                if (account == null) return;
                if (account.confirmed) {
                    error(response, RESOURCE_EXISTS, EXISTS + "confirm.user.confirmed");
                } else if (account.confirmCode == null || !account.confirmCode.equals(request.getConfirmcode())) {
                    error(response, INVALID_PARAMETER, INVALID + "confirm.confirmcode.invaild");
                } else {
                    account.confirmed = true;
                    account.confirmCode = null;
                }
            }
        });
    }

    public BasicUserOAuthResponse userResentCode(String apiKey, final UserResentCodeRequest request) {
        return answer(new BasicUserOAuthResponse(), new Body<BasicUserOAuthResponse>() {
            public void fill(StandInCloud cloud, BasicUserOAuthResponse response) {
                StandInCloud.Account account = account(cloud, response, request.getEmail());
                if (account == null) return;
                if (account.confirmed) {
                    error(response, RESOURCE_EXISTS, EXISTS + "confirm.user.confirmed");
                } else {
                    mailConfirmCode(cloud, account);
                }
            }
        });
    }

    public BasicUserOAuthResponse userChangePassword(String apiKey, final UserChangePasswordRequest request) {
        return answer(new BasicUserOAuthResponse(), new Body<BasicUserOAuthResponse>() {
            public void fill(StandInCloud cloud, BasicUserOAuthResponse response) {
                StandInCloud.Account account = request.getUserid() == null ? null : cloud.accountByUserId(request.getUserid());
                if (account == null) {
                    error(response, INVALID_PARAMETER, INVALID + "signin.userid.invaild");
                } else if (!account.password.equals(request.getOldpasscode()) || request.getNewpasscode() == null) {
                    error(response, INVALID_PARAMETER, INVALID + "signin.check.password.invaild");
                } else {
                    account.password = request.getNewpasscode();
                }
            }
        });
    }

    public BasicUserOAuthResponse userForgotPassword(String apiKey, final UserForgotPasswordRequest request) {
        return answer(new BasicUserOAuthResponse(), new Body<BasicUserOAuthResponse>() {
            public void fill(StandInCloud cloud, BasicUserOAuthResponse response) {
                StandInCloud.Account account = account(cloud, response, request.getEmail());
                if (account == null) return;
                account.resetCode = StandInCloud.newCode();
                cloud.mail(account.email, account.resetCode);
            }
        });
    }

    public BasicUserOAuthResponse userResetPassword(String apiKey, final UserResetPasswordRequest request) {
        return answer(new BasicUserOAuthResponse(), new Body<BasicUserOAuthResponse>() {
            public void fill(StandInCloud cloud, BasicUserOAuthResponse response) {
                for (StandInCloud.Account account : cloud.accounts.values()) {
                    if (account.resetCode != null && account.resetCode.equals(request.getResetcode())
                            && request.getNewpasscode() != null) {
                        account.password = request.getNewpasscode();
                        account.resetCode = null;
                        return;
                    }
                }
                error(response, INVALID_PARAMETER, INVALID + "reset.resetcode.invaild");
            }
        });
    }

    /** Names the URI that binds the registered device (found by model and unique id) to a user. */
    public DeviceOAuthCodeResponse getDeviceOAuthCodeUri(String apiKey, String appId, final String uniqueId, final String model) {
        return answer(new DeviceOAuthCodeResponse(), new Body<DeviceOAuthCodeResponse>() {
            public void fill(StandInCloud cloud, DeviceOAuthCodeResponse response) {
                StandInCloud.Device device = cloud.device(model, uniqueId);
                if (device == null) {
                    error(response, INVALID_PARAMETER, INVALID + "device.uniqueid.invaild");
                } else {
                    response.setRestConfirmUri(baseUrl + "device/confirm/" + device.deviceId);
                }
            }
        });
    }

    /** Binds the device named by the confirm URI to the user of the access token; success is code 0. */
    public BasicResponse confirmDeviceAuth(final String restConfirmUri, String apiKey, final String accessToken, String appClientId) {
        return answer(new BasicResponse(), new Body<BasicResponse>() {
            public void fill(StandInCloud cloud, BasicResponse response) {
                StandInCloud.Account user = accessToken == null ? null : cloud.userOfToken(accessToken);
                StandInCloud.Device device = restConfirmUri == null ? null
                        : cloud.devices.get(restConfirmUri.substring(restConfirmUri.lastIndexOf('/') + 1));
                if (user == null) {
                    error(response, INVALID_PARAMETER, INVALID + "oauth.accesstoken.invaild");
                } else if (device == null) {
                    error(response, INVALID_PARAMETER, INVALID + "device.uniqueid.invaild");
                } else {
                    device.ownerUserId = user.userId;
                    response.setCode(DEVICE_BOUND);
                }
            }
        });
    }
}
