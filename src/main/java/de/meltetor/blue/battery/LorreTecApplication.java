/*
 * Gives the base application its tag and turns device type and model enums into localized resource
 * strings. Unlisted types fall back to a generic unknown-device string, while unlisted models fall
 * back to the model's own name, so any model without a description resource still shows something
 * readable.
 */
package de.meltetor.blue.battery;

import app.base.BaseApplication;

import de.meltetor.bblib.DeviceModel;
import de.meltetor.bblib.DeviceType;

public class LorreTecApplication extends BaseApplication {

    @Override
    public String getAppTag() {
        // The app name resource doubles as the tag.
        return getString(R.string.app_name);
    }

    @Override
    public String describeDeviceType(DeviceType deviceType) {
        switch (deviceType) {
            case BlueSun:
                return getString(R.string.typeBS);
            case LorreTec:
                return getString(R.string.typeBB);
            default:
                return  getString(R.string.unknown_device);
        }
    }

    @Override
    public String describeDeviceModel(DeviceModel deviceModel) {
        switch (deviceModel) {
            case BS00:
                return getString(R.string.description_device_model_bs00);
            case BS03:
                return getString(R.string.description_device_model_bs03);
            case BS04:
                return getString(R.string.description_device_model_bs04);
            case BB00:
                return getString(R.string.description_device_model_bb00);
            case BB01:
                return getString(R.string.description_device_model_bb01);
            case BB02:
                return getString(R.string.description_device_model_bb02);
            case BB03:
                return getString(R.string.description_device_model_bb03);
            case BB04:
                return getString(R.string.description_device_model_bb04);
            case BB05:
                return getString(R.string.description_device_model_bb05);
            case BB06:
                return getString(R.string.description_device_model_bb06);
            case BB10:
                return getString(R.string.description_device_model_bb10);
            case BB20:
                return getString(R.string.description_device_model_bb20);
            case BB21:
                return getString(R.string.description_device_model_bb21);
            default:
                // Models not listed above show their enum name instead of a localized description.
                return deviceModel.getName();
        }
    }

}
