/*
 * Base for business services driven by a BusinessController. register stores the controller, the
 * node and both evoke codes, and subscribes to WbxContext activity events when the evoke code
 * lists activity classes. When an associated activity is created, delegate objects are located on
 * it through an annotation and reflection, and each one is bound to controller operations. When an
 * activity of the evoke code's classes resumes, the service unsubscribes. Two static maps cache
 * the reflective lookups across instances, and onCallback forwards evoke results to
 * EvokeResultMonitor on the controller's handler.
 */
package com.fenretix.sdk.wepay.kernel.biz;

import android.app.Activity;
import android.content.Context;

import com.fenretix.sdk.tracker.UserBehaviorTrackService;
import com.fenretix.sdk.wepay.interfaces.AuthType;
import com.fenretix.sdk.wepay.interfaces.Status;
import com.fenretix.sdk.wepay.kernel.installer.OnTopContextListener;
import com.fenretix.sdk.wepay.kernel.installer.WbxContext;
import com.fenretix.sdk.wepay.network.WePayApi;
import com.fenretix.sdk.wepay.platform.app.WbxMixinDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxActivityLifecycleDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxBundleActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegate;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxControllerActivityDelegateImpl;
import com.fenretix.sdk.wepay.platform.app.delegate.WbxMixinActivityDelegate;
import com.fenretix.sdk.wepay.utlis.DebugLogUtils;
import com.fenretix.utils.extentions.ClassX;
import com.fenretix.utils.extentions.ListX;
import com.fenretix.utils.function.Consumer;
import com.fenretix.utils.property.Lazy;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class RegisterBaseService implements RegisterService, OnTopContextListener, OnEvokeCallback {

    /**
     * Maps "activityClass:delegateClass" to the index of the matching declared method, so
     * findDelegate can skip a full scan.
     */
    private static final Map<String, Integer> DELEGATE_INDEX_MAP = new HashMap<>();
    /**
     * Stores only positive answers, keyed "class:delegateImpl". A false result is worked out again
     * on every call.
     */
    private static final Map<String, Boolean> DELEGATE_EXIST_MAP = new HashMap<>();

    /**
     * Taken from the business node, while originEvokeCode comes from the controller. The two can
     * differ.
     */
    private EvokeCode evokeCode;
    private EvokeCode originEvokeCode;

    public BusinessController controller;
    public BusinessNode businessNode;

    public final Lazy<WePayApi> mWePayApiLazy = new Lazy<>(() -> new WePayApi(getClass()));

    /**
     * Always returns this. Subscription happens only if the node's evoke code has at least one
     * activity class; otherwise no lifecycle events are bound.
     */
    @Override
    public RegisterBaseService register(BusinessController controller, BusinessNode businessNode) {
        this.controller = controller;
        this.businessNode = businessNode;
        this.evokeCode = businessNode.getEvokeCode();
        this.originEvokeCode = controller.getOriginEvokeCode();

        UserBehaviorTrackService.point(evokeCode.name(), getClass().getCanonicalName() + ":预注册业务处理服务");

        DebugLogUtils.d(String.format(Locale.CHINA, "pre-register, %s, bizCode = %s, bizCode.clazz = %s", getClass(), evokeCode, Arrays.toString(evokeCode.getClasses())));

        if (this.evokeCode.getClasses().length != 0) {
            DebugLogUtils.d("register = " + this);
            WbxContext.getInstance().registerTopContextListener(this);
            UserBehaviorTrackService.point(evokeCode.name(), getClass().getCanonicalName() + ":业务处理服务注册成功");
        }
        return this;
    }

    /**
     * Activity onCreated回调通知
     *
     * @param activity Activity实例
     */
    @Override
    public void onActivityCreated(Activity activity) {
        // Finishing activities are ignored, so no delegate is bound to an activity that is
        // closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        List<Class<? extends Activity>> associateActivityList = getAssociateActivityClassList();
        Class<? extends Activity> clazz = activity.getClass();
        // contains compares Class objects by identity, so a subclass of a listed activity is not
        // matched. The bundle delegates are bound first, then the controller delegates, then this
        // service becomes the evoke callback.
        if (associateActivityList.contains(clazz)) {
            bindWbxBizBundleActivityDelegate(activity);
            bindWbxBizControllerActivityDelegate(activity);
            if (activity instanceof WbxMixinDelegate) {
                ((WbxMixinDelegate) activity).getWbxBizActivityDelegate().setEvokeCallback(this);
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Activity onResume回调通知
     *
     * @param activity Activity实例
     */
    @Override
    public void onActivityResumed(Activity activity) {
        DebugLogUtils.d("onTopActivity = " + activity);
        // Creation runs before resume, so an activity is bound in onActivityCreated before its own
        // resume removes this listener here.
        List<Class<? extends Activity>> targetActivities = Arrays.asList(evokeCode.getClasses());
        boolean existClazz = ListX.any(targetActivities, c -> c == activity.getClass());
        if (existClazz) {
            DebugLogUtils.d("unregister = " + this);
            WbxContext.getInstance().unregisterTopContextListener(this);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * No-op by default, so subclasses may call super safely.
     */
    @Override
    public void handleBusiness() {
    }

    /**
     * 获取App Context
     *
     * @return App Context
     */
    public Context getApplicationContext() {
        return getWbxContext().getApplicationContext();
    }

    /**
     * 获取当前栈顶Activity对象
     *
     * @return Activity对象
     */
    public Activity getTopActivity() {
        return getWbxContext().peekActivity();
    }

    public WbxContext getWbxContext() {
        return WbxContext.getInstance();
    }

    /**
     * 获取评估配置结点关联的Activity类集合
     *
     * @return Activity类集合
     */
    public List<Class<? extends Activity>> getAssociateActivityClassList() {
        // The list is looked up from this service's own class, not from the evokeCode field used
        // for unsubscribing.
        EvokeCode evokeCode = EvokeCode.toEvokeCodeByService(getClass());
        return Arrays.asList(evokeCode.getClasses());
    }

    /**
     * 绑定拉起等业务交互事件接口
     */
    private void bindWbxBizBundleActivityDelegate(Activity activity) {
        if (activity == null) {
            return;
        }
        // The annotation check looks for the Impl class, while findDelegate looks for a getter
        // that returns the interface type.
        if (existDelegate(activity.getClass(), WbxBundleActivityDelegateImpl.class)) {
            findDelegate(activity, activity.getClass(), WbxBundleActivityDelegate.class, o -> {
                if (o instanceof WbxBundleActivityDelegate) {
                    WbxBundleActivityDelegate mWbxBundleActivityDelegate = (WbxBundleActivityDelegate) o;
                    mWbxBundleActivityDelegate.bindUpdateBranchEvoke((evoke, evokeBO) -> controller.updateBranchEvoke(evoke, evokeBO));
                    mWbxBundleActivityDelegate.bindUpdateCheckoutCounterEvoke(evokeBO -> controller.updateCheckoutCounterEvoke(evokeBO));
                    // Replaces the evoke object on the first node whose code equals the origin
                    // evoke code. If no node matches, nothing changes.
                    mWbxBundleActivityDelegate.bindUpdateRootEvoke(evokeBO -> {
                        Iterator<BusinessNode> it = controller.getBusinessIterator();
                        while (it.hasNext()) {
                            BusinessNode item = it.next();
                            if (item.getEvokeCode() == controller.getOriginEvokeCode()) {
                                item.setEvoke(evokeBO);
                                break;
                            }
                        }
                    });
                }
            });
        }
    }

    public EvokeCode getEvokeCode() {
        return evokeCode;
    }

    public EvokeCode getOriginEvokeCode() {
        return originEvokeCode;
    }

    private boolean existDelegate(Class<?> clazz, Class<? extends WbxActivityLifecycleDelegate> delegate) {
        // Walks up the class hierarchy and stops at Activity or null. At each level a matching
        // annotation value returns true and is cached. An annotation with append false ends the
        // search with false. A missing annotation, or append true, moves on to the superclass. For
        // example, B extends A, B is annotated {X} with append true and A is annotated {Impl}: the
        // result is true, cached under "A:Impl".
        if (clazz == Activity.class) {
            return false;
        } else if (clazz == null) {
            return false;
        }
        final String key = clazz.getCanonicalName() + ":" + delegate.getCanonicalName();
        if (Boolean.TRUE.equals(DELEGATE_EXIST_MAP.get(key))) {
            return true;
        } else {
            WbxMixinActivityDelegate annotation = clazz.getAnnotation(WbxMixinActivityDelegate.class);
            if (annotation != null) {
                Class[] value = annotation.value();
                for (Class item : value) {
                    if (item == delegate) {
                        DELEGATE_EXIST_MAP.put(key, Boolean.TRUE);
                        return true;
                    }
                }
                if (!annotation.append()) {
                    return false;
                }
            }
            return existDelegate(clazz.getSuperclass(), delegate);
        }
    }

    /**
     * Finds a no-argument declared method whose return type is exactly delegateClass and invokes
     * it on the activity through ClassX. The result goes to the consumer. If this class has no
     * such method, the search repeats on the superclass, stopping before Activity. An exception
     * during invocation is printed and the consumer is not called.
     */
    private void findDelegate(Activity activity, Class<?> originClass, Class<?> delegateClass, Consumer<Object> delegate) {
        if (originClass == Activity.class) {
            return;
        }
        Consumer<Method> consumer = m -> {
            try {
                delegate.accept(ClassX.method(originClass, activity, m.getName(), new Class[0], new Object[0]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        };

        // The key uses the activity's runtime class even when originClass is a superclass.
        String key = activity.getClass().getCanonicalName() + ":" + delegateClass.getCanonicalName();
        Integer methodIndex = DELEGATE_INDEX_MAP.get(key);
        Method[] methods = originClass.getDeclaredMethods();
        // getDeclaredMethods does not promise any order, so a cached index is used only if it is
        // in range and still points to a matching method. Otherwise the full scan runs.
        if (methodIndex != null && methodIndex < methods.length) {
            Method method = originClass.getDeclaredMethods()[methodIndex];
            if (method != null && method.getReturnType() == delegateClass && method.getParameterTypes().length == 0) {
                consumer.accept(method);
                return;
            }
        }
        int length = originClass.getDeclaredMethods().length;
        for (int i = 0; i < length; i++) {
            Method method = originClass.getDeclaredMethods()[i];
            if (method.getReturnType() == delegateClass && method.getParameterTypes().length == 0) {
                DELEGATE_INDEX_MAP.put(key, i);
                consumer.accept(method);
                return;
            }
        }
        findDelegate(activity, originClass.getSuperclass(), delegateClass, delegate);
    }

    /**
     * 绑定拉起等业务交互事件接口
     */
    private void bindWbxBizControllerActivityDelegate(Activity activity) {
        if (activity == null) {
            return;
        }
        // Each bound lambda reads the controller field when it is invoked, not when it is bound.
        if (existDelegate(activity.getClass(), WbxControllerActivityDelegateImpl.class)) {
            findDelegate(activity, activity.getClass(), WbxControllerActivityDelegate.class, o -> {
                if (o instanceof WbxControllerActivityDelegate) {
                    WbxControllerActivityDelegate controllerDelegate = (WbxControllerActivityDelegate) o;
                    controllerDelegate.bindPushBusiness((evokeCodeList, evokeBO, type) -> controller.push(evokeCodeList, evokeBO, type));
                    controllerDelegate.bindRemoveBusiness((evokeCode) -> controller.removeBusiness(evokeCode));
                    controllerDelegate.bindRemoveLeftLinkedQueueWithBusiness((evokeCode) -> controller.removeLeftBranchBusiness(evokeCode));
                    controllerDelegate.bindNextBusiness(() -> controller.nextBusiness());
                    controllerDelegate.bindPrevBusiness((prevServiceNodeCount) -> controller.prevBusiness(prevServiceNodeCount));
                    controllerDelegate.bindDisposeBusinessController(() -> controller.dispose());
                    controllerDelegate.bindHasNextBusiness(() -> controller.hasNextBusiness());
                    controllerDelegate.bindHasPrevBusiness(() -> controller.hasPrevBusiness());
                }
            });
        }
    }

    @Override
    public void onCallback(Status status, String err) {
        // Does nothing without an origin evoke code, an auth type or a controller. Otherwise the
        // result is posted to the controller's handler, so it is delivered asynchronously.
        if (getOriginEvokeCode() == null) {
            return;
        }
        AuthType authType = getOriginEvokeCode().toAuthType();
        if (authType != null) {
            if (controller != null) {
                controller.getHandler().post(() -> EvokeResultMonitor.getInstance().triggerOnEvokeResult(authType, status, err));
            }
        }
    }
}
