/*
 * Bundles a login, a serial number and fixed slots for exactly four devices, each slot spread over
 * three fields sharing the suffix 1 to 4. The empty constructor leaves every field null.
 */
package com.smarthome.isko.iskosmarthome;

public class postRegistrationClient {

    public String userName;
    public String password;
    public String serialNumber;
    /**
     * Slot n is described by mqtt_dev_n, name_dev_n and eletric_dev_n together, so the three
     * groups must stay in step.
     */
    public String mqtt_dev_1;
    public String mqtt_dev_2;
    public String mqtt_dev_3;
    public String mqtt_dev_4;
    public String name_dev_1;
    public String name_dev_2;
    public String name_dev_3;
    public String name_dev_4;
    public String eletric_dev_1;
    public String eletric_dev_2;
    public String eletric_dev_3;
    public String eletric_dev_4;

    public postRegistrationClient() {
    }

    /**
     * Arguments are grouped by kind, not by device: four mqtt values, then four names, then four
     * electric values, so a swapped argument lands in another slot.
     */
    public postRegistrationClient(String userName, String password, String serialNumber,
                                  String mqtt_dev_1, String mqtt_dev_2, String mqtt_dev_3, String mqtt_dev_4,
                                  String name_dev_1, String name_dev_2, String name_dev_3, String name_dev_4,
                                  String eletric_dev_1, String eletric_dev_2, String eletric_dev_3, String eletric_dev_4)
    {
        this.userName = userName;
        this.password = password;
        this.serialNumber = serialNumber;
        this.mqtt_dev_1 = mqtt_dev_1;
        this.mqtt_dev_2 = mqtt_dev_2;
        this.mqtt_dev_3 = mqtt_dev_3;
        this.mqtt_dev_4 = mqtt_dev_4;
        this.name_dev_1 = name_dev_1;
        this.name_dev_2 = name_dev_2;
        this.name_dev_3 = name_dev_3;
        this.name_dev_4 = name_dev_4;
        this.eletric_dev_1 = eletric_dev_1;
        this.eletric_dev_2 = eletric_dev_2;
        this.eletric_dev_3 = eletric_dev_3;
        this.eletric_dev_4 = eletric_dev_4;

    }

}
