/*
 * Client-side role model that holds its permissions as applications with modules, plus the names
 * of assigned users. getAccessModules turns the permissions into a short localized HTML summary of
 * the accessible applications, and compareTo orders roles by name, ignoring case.
 */
package com.raltarel.q.aaaconfig.shared.domain;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.raltarel.q.common.gwt.language.QLanguage;

import java.util.ArrayList;
import java.util.List;

public class RoleUI implements IsSerializable, Comparable<RoleUI> {

    private Integer          id;
    private String           name;
    private String           description;
    /**
     * Starts empty so getAccessModules can iterate before setPermissions is called, while users
     * stays null until it is set.
     */
    private List<SystemApplicationUI>           permissions = new ArrayList<SystemApplicationUI>();
    private List<String>     users;

    public RoleUI() {

    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public List<SystemApplicationUI> getPermissions() {
		return permissions;
	}

	public void setPermissions(List<SystemApplicationUI> permissions) {
		this.permissions = permissions;
	}

    public List<String> getUsers() {
        return users;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    public String getAccessModules(QLanguage language){
        List<String> applicationIds = new ArrayList<>();
        // An application counts once if any of its modules is checked; the break stops at the
        // first checked module so its id is not added twice.
        for(SystemApplicationUI permission : permissions){
            for(ApplicationModuleUI module: permission.getApplicationModules()){
                if(module.getChecked()){
                    applicationIds.add(permission.getId());
                    break;
                }
            }
        }

        String applications = "";
        // At most three applications are listed, each followed by a line break; for example, five
        // qualifying ids give three names and then the label.andMore text with "2", and exactly
        // four ids give three names and "1".
        if(applicationIds.size() < 4){
            for(String applicationId : applicationIds){
                applications += language.get("application."+applicationId) +"<br>";
            }
        } else {
            for(int i = 0 ; i < 3 ; i++){
                applications += language.get("application."+applicationIds.get(i)) +"<br>";
            }
            applications += language.get("label.andMore", String.valueOf(applicationIds.size() - 3));
        }

        return applications;
    }
    
    public int compareTo(RoleUI o) {
        // Both names must be non-null, because compareToIgnoreCase otherwise throws
        // NullPointerException.
        return getName().compareToIgnoreCase(o.getName());
    }

}
