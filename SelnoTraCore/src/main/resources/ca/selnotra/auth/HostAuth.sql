-- Tables read and written by ca.selnotra.auth.HostAuth on its DataSource
create table Apps (AppID varchar(64) not null primary key);
create table GroupMembers (GID varchar(64) not null, AppID varchar(64) not null);
create table AppGroups (GID varchar(64) not null, Envir varchar(64) not null, AutoAdd text);
create table Access (TS datetime, Status int, Host varchar(255), App varchar(255), Message text);
