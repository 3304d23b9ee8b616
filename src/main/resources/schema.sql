-- Tables the project's own SQL reads and writes, in their plainest form.
create table t_bd_customer (fid bigint primary key, fmasterid bigint default 0, fstatus varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbizpartnerid bigint default 0, finternalcompanyid bigint default 0);
create table t_bd_supplier (fid bigint primary key, fmasterid bigint default 0, fstatus varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbizpartnerid bigint default 0, finternalcompanyid bigint default 0);
create table t_bd_material (fid bigint primary key, fstatus varchar(1), fenable varchar(1), fcreatetime timestamp, fcreateorgid bigint default 0, fbaseunit bigint default 0, fctrlstrategy varchar(1));
create table t_bd_customermaterialinfo (fid bigint, fmainid bigint default 0, fentryid bigint, fentrymasterid bigint, fseq int);
create table t_bd_material_s (fid bigint primary key, fmaterialtype varchar(10));
create table t_bd_materialgroupdetail (fid bigint primary key, fmaterialid bigint default 0, fgroupid bigint default 0);
